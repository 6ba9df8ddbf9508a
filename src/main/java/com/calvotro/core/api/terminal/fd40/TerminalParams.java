package com.calvotro.core.api.terminal.fd40;

import com.calvotro.core.external.tlv.clover.ByteUtils;
import com.calvotro.core.external.tlv.emv.Tag;
import com.calvotro.core.external.tlv.emv.TagCollection;
import com.calvotro.core.external.tlv.emv.Type;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TerminalParams implements Serializable {
    public enum Param {
        MIN_SALE_AMOUNT,
        MAX_SALE_AMOUNT,
        MIN_REFUND_AMOUNT,
        MAX_REFUND_AMOUNT,
        MAX_CASHBACK_AMOUNT,
        MAX_TIP_AMOUNT,
        MERCH_CAT_CODE,
        ACQUIRER_ID,
        CURRENCY_CODE,
        MERCHANT_LANGUAGE,
        TERMINAL_COUNTRY,
        FALLBACK_ALLOWED,
        PIN_BYPASS_ALLOWED,
        PIN_BYPASS_NO_PROMPT,
        TRANSARMOR_KEY,
        EMV_ACQUIRER_DATA,
        MERCHANT_ID,
        MERCHANT_NAME,
        POSTAL_CODE,
        ENABLE_CONTACTLESS,
        SUPPORTED_AIDS,
        MAX_CONTACTLESS_AMOUNT,
        MSD_CVM_LIMITS,
        DRL_1,
        DRL_2,
        DRL_3,
        DRL_4,
        SALE_ALLOWED,
        REFUND_ALLOWED,
        ADMIN_PIN,
        ADMIN_PUK,
        SERVICE_PUK,
        GDS_DLDID,
        DAYLIGHT_CONFIG,
        SERVICE_PIN,
        CASHBACK_ALLOWED,
        DEBIT_ALLOWED,
        DECLINE_ON_COMMS_FAILURE,
        SIMULATE_DECLINE_ON_COMMS_FAIL,
        CVM_MASK,
        EMV_FALLBACK_DISABLE_ICC,
        EMV_FALLBACK_MSR_LIMIT,
        MSR_BLOCKED_SERVICECODES,
        FORCE_COMMON_AID,
        AID_1,
        AID_2,
        AID_3,
        AID_4,
        AID_5,
        AID_6,
        AID_7,
        AID_8,
        AID_9,
        AID_10,
        AID_11,
        AID_12,
        AID_13,
        AID_14,
        AID_15,
        AID_TAG_1,
        AID_TAG_2,
        AID_TAG_3,
        AID_TAG_4,
        AID_TAG_5,
        AID_TAG_6,
        AID_TAG_7,
        AID_TAG_8,
        AID_TAG_9,
        AID_TAG_10,
        AID_CL_1,
        AID_CL_2,
        AID_CL_3,
        AID_CL_4,
        AID_CL_5,
        AID_CL_6,
        AID_CL_7,
        AID_CL_8,
        AID_CL_9,
        AID_CL_10,
        AID_CL_11,
        AID_CL_12,
        AID_CL_13,
        AID_CL_14,
        AID_CL_15,
        AID_OPTIONAL_1,
        AID_OPTIONAL_2,
        AID_OPTIONAL_3,
        AID_OPTIONAL_4,
        AID_OPTIONAL_5,
        AID_OPTIONAL_6,
        AID_OPTIONAL_7,
        AID_OPTIONAL_8,
        AID_OPTIONAL_9,
        AID_OPTIONAL_10,
        AID_OPTIONAL_11,
        AID_OPTIONAL_12,
        AID_OPTIONAL_13,
        AID_OPTIONAL_14,
        AID_OPTIONAL_15,
        AID_TAG_FILTER_1,
        AID_TAG_FILTER_2,
        AID_TAG_FILTER_3,
        AID_TAG_FILTER_4,
        AID_TAG_FILTER_5,
        AID_TAG_FILTER_6,
        AID_TAG_FILTER_7,
        AID_TAG_FILTER_8,
        AID_TAG_FILTER_9,
        AID_TAG_FILTER_10,
        AID_TAG_FILTER_11,
        AID_TAG_FILTER_12,
        AID_TAG_FILTER_13,
        AID_TAG_FILTER_14,
        AID_TAG_FILTER_15,
        AID_CL_FILTER_1,
        AID_CL_FILTER_2,
        AID_CL_FILTER_3,
        AID_CL_FILTER_4,
        AID_CL_FILTER_5,
        AID_CL_FILTER_6,
        AID_CL_FILTER_7,
        AID_CL_FILTER_8,
        AID_CL_FILTER_9,
        AID_CL_FILTER_10,
        AID_CL_FILTER_11,
        AID_CL_FILTER_12,
        AID_CL_FILTER_13,
        AID_CL_FILTER_14,
        AID_CL_FILTER_15,
        AID_EXCLUDE_1,
        AID_EXCLUDE_2,
        AID_EXCLUDE_3,
        AID_EXCLUDE_4,
        AID_EXCLUDE_5,
        AID_EXCLUDE_6,
        AID_EXCLUDE_7,
        AID_EXCLUDE_8,
        AID_EXCLUDE_9,
        AID_EXCLUDE_10,
        AID_EXCLUDE_11,
        AID_EXCLUDE_12,
        AID_EXCLUDE_13,
        AID_EXCLUDE_14,
        AID_EXCLUDE_15,
        AID_PARTIAL_1,
        AID_PARTIAL_2,
        AID_PARTIAL_3,
        AID_PARTIAL_4,
        AID_PARTIAL_5,
        AID_PARTIAL_6,
        AID_PARTIAL_7,
        AID_PARTIAL_8,
        AID_PARTIAL_9,
        AID_PARTIAL_10,
        AID_PARTIAL_11,
        AID_PARTIAL_12,
        AID_PARTIAL_13,
        AID_PARTIAL_14,
        AID_PARTIAL_15,
        AID_CVM_MASK_1,
        AID_CVM_MASK_2,
        AID_CVM_MASK_3,
        AID_CVM_MASK_4,
        AID_CVM_MASK_5,
        AID_CVM_MASK_6,
        AID_CVM_MASK_7,
        AID_CVM_MASK_8,
        AID_CVM_MASK_9,
        AID_CVM_MASK_10,
        AID_CVM_MASK_11,
        AID_CVM_MASK_12,
        AID_CVM_MASK_13,
        AID_CVM_MASK_14,
        AID_CVM_MASK_15,
        AID_TAG_PARTIAL_1,
        AID_TAG_PARTIAL_2,
        AID_TAG_PARTIAL_3,
        AID_TAG_PARTIAL_4,
        AID_TAG_PARTIAL_5,
        AID_TAG_PARTIAL_6,
        AID_TAG_PARTIAL_7,
        AID_TAG_PARTIAL_8,
        AID_TAG_PARTIAL_9,
        AID_TAG_PARTIAL_10,
        AID_TAG_PARTIAL_11,
        AID_TAG_PARTIAL_12,
        AID_TAG_PARTIAL_13,
        AID_TAG_PARTIAL_14,
        AID_TAG_PARTIAL_15,
        AID_CASHBACK_CVM_MASK_1,
        AID_CASHBACK_CVM_MASK_2,
        AID_CASHBACK_CVM_MASK_3,
        AID_CASHBACK_CVM_MASK_4,
        AID_CASHBACK_CVM_MASK_5,
        AID_CASHBACK_CVM_MASK_6,
        AID_CASHBACK_CVM_MASK_7,
        AID_CASHBACK_CVM_MASK_8,
        AID_CASHBACK_CVM_MASK_9,
        AID_CASHBACK_CVM_MASK_10,
        AID_CASHBACK_CVM_MASK_11,
        AID_CASHBACK_CVM_MASK_12,
        AID_CASHBACK_CVM_MASK_13,
        AID_CASHBACK_CVM_MASK_14,
        AID_CASHBACK_CVM_MASK_15,
        AID_DISABLE_CASHBACK_1,
        AID_DISABLE_CASHBACK_2,
        AID_DISABLE_CASHBACK_3,
        AID_DISABLE_CASHBACK_4,
        AID_DISABLE_CASHBACK_5,
        AID_DISABLE_CASHBACK_6,
        AID_DISABLE_CASHBACK_7,
        AID_DISABLE_CASHBACK_8,
        AID_DISABLE_CASHBACK_9,
        AID_DISABLE_CASHBACK_10,
        AID_DISABLE_CASHBACK_11,
        AID_DISABLE_CASHBACK_12,
        AID_DISABLE_CASHBACK_13,
        AID_DISABLE_CASHBACK_14,
        AID_DISABLE_CASHBACK_15,
        ENC_TYPE_SRED,
        BDKID_SRED,
        BDKID_PIN,
        MAC_TX_META_DATA,
        BDK_ID_TX_META,
        FORCE_RKI,
        MSR_CASHBACK_ALLOWED,
        TRANSACTION_OPERATION_MODE,
        TERMINAL_ID,
        CVV_SKIP_DISABLED,
        RND_PINPAD_ENABLED,
        DENY_COMPROMISED_TX,
        USE_AUTH_SERVER,
        AUTH_SERVER_PRIMARY,
        AUTH_SERVER_SECONDARY,
        USE_AUTH_AS_COS_FALLBACK,
        TERMINAL_CAPABILITIES_OVERRIDE,
        FORCED_ACCEPTANCE_ENABLED,
        FORCED_ACCEPTANCE_FILTER_ARC,
        TAG_DEFAULTS,
        TERMINAL_CONFIG_REGION,
        TX_TYPE_OVERRIDE,
        GIFT_CARD_BIN_WHITELIST,
        GIFT_CARD_BIN_WHITELIST_SIG,
        ALLOW_EXTERNAL_PED,
        DISALLOW_OFFLINE_PIN,
        DISALLOW_LIMP_MODE,
        OFFLINE_PAYMENTS_AVAILABLE,
        OFFLINE_PAYMENTS_DEFAULT_LIMIT,
        OFFLINE_PAYMENTS_DEFAULT_PROMPT_THRESHOLD,
        OFFLINE_PAYMENTS_MAX_DAYS_ALLOWED_OFFLINE,
        OFFLINE_PAYMENTS_TOTAL_PAYMENTS_LIMIT,
        OFFLINE_PAYMENTS_TOTAL_TRANSACTION_COUNT,
        OFFLINE_PAYMENTS_MAX_LIMIT,
        OFFLINE_PAYMENTS_MAX_TOTAL_PAYMENTS_LIMIT,
        OFFLINE_PAYMENTS_SF_MODE_ALLOWED,
        OFFLINE_PAYMENTS_SF_TRY_ONLINE,
        OFFLINE_PAYMENTS_ENTITLEMENT_CHECK_ENABLED,
        RKI_PROTOCOL_VERSION,
        ONLINE_PIN_FORMAT,
        SPA_CONNECT_TIMEOUT,
        SPA_READ_TIMEOUT,
        SPA_ADDITIONAL_LOGOS,
        DCC_ALLOWED_ICC,
        DCC_ALLOWED_MS,
        DEBIT_KEY_CODE,
        CONTACTLESS_PROCESS_APP_CANDIDATES_ENABLED,
        SPA_PROFILING,
        LANGUAGE_SELECTION_ENABLED,
        VISA_CAID_PIN_MASK_ENABLED,
        ALLOW_ICC_DISABLE,
        DISABLE_MANUAL_CARD_ENTRY,
        TIP1_PERCENTAGE,
        TIP2_PERCENTAGE,
        TIP3_PERCENTAGE,
        SPA_OPTIMIZE_SECURE_TOUCH
    }

    public static final Map<Param, String> keys;

    static {
        Map<Param, String> keyMap = new LinkedHashMap<>();
        keyMap.put(Param.MIN_SALE_AMOUNT, "0001");
        keyMap.put(Param.MAX_SALE_AMOUNT, "0002");
        keyMap.put(Param.MIN_REFUND_AMOUNT, "0003");
        keyMap.put(Param.MAX_REFUND_AMOUNT, "0004");
        keyMap.put(Param.MAX_CASHBACK_AMOUNT, "0008");
        keyMap.put(Param.MAX_TIP_AMOUNT, "0010");
        keyMap.put(Param.SALE_ALLOWED, "0017");
        keyMap.put(Param.REFUND_ALLOWED, "0018");
        keyMap.put(Param.CURRENCY_CODE, "0035");
        keyMap.put(Param.MERCHANT_NAME, "0049");
        keyMap.put(Param.POSTAL_CODE, "0053");
        keyMap.put(Param.ADMIN_PIN, "0054");
        keyMap.put(Param.ADMIN_PUK, "0055");
        keyMap.put(Param.MERCHANT_LANGUAGE, "0056");
        keyMap.put(Param.FALLBACK_ALLOWED, "0059");
        keyMap.put(Param.PIN_BYPASS_ALLOWED, "0060");
        keyMap.put(Param.TERMINAL_COUNTRY, "0062");
        keyMap.put(Param.CASHBACK_ALLOWED, "0068");
        keyMap.put(Param.MERCH_CAT_CODE, "0100");
        keyMap.put(Param.SERVICE_PIN, "0101");
        keyMap.put(Param.SERVICE_PUK, "0102");
        keyMap.put(Param.SUPPORTED_AIDS, "0150");
        keyMap.put(Param.MAX_CONTACTLESS_AMOUNT, "0110");
        keyMap.put(Param.MSD_CVM_LIMITS, "0111");
        keyMap.put(Param.ENABLE_CONTACTLESS, "0112");
        keyMap.put(Param.AID_TAG_1, "0121");
        keyMap.put(Param.AID_TAG_2, "0122");
        keyMap.put(Param.AID_TAG_3, "0123");
        keyMap.put(Param.AID_TAG_4, "0124");
        keyMap.put(Param.AID_TAG_5, "0125");
        keyMap.put(Param.AID_TAG_6, "0126");
        keyMap.put(Param.AID_TAG_7, "0127");
        keyMap.put(Param.AID_TAG_8, "0128");
        keyMap.put(Param.AID_TAG_9, "0129");
        keyMap.put(Param.AID_TAG_10, "0130");
        keyMap.put(Param.TIP1_PERCENTAGE, "0181");
        keyMap.put(Param.TIP2_PERCENTAGE, "0182");
        keyMap.put(Param.TIP3_PERCENTAGE, "0183");
        keyMap.put(Param.DRL_1, "0131");
        keyMap.put(Param.DRL_2, "0132");
        keyMap.put(Param.DRL_3, "0133");
        keyMap.put(Param.DRL_4, "0134");
        keyMap.put(Param.GDS_DLDID, "0207");
        keyMap.put(Param.DAYLIGHT_CONFIG, "0208");
        keyMap.put(Param.EMV_ACQUIRER_DATA, "");
        keyMap.put(Param.AID_1, "");
        keyMap.put(Param.AID_2, "");
        keyMap.put(Param.AID_3, "");
        keyMap.put(Param.AID_4, "");
        keyMap.put(Param.AID_5, "");
        keyMap.put(Param.AID_6, "");
        keyMap.put(Param.AID_7, "");
        keyMap.put(Param.AID_8, "");
        keyMap.put(Param.AID_9, "");
        keyMap.put(Param.AID_10, "");
        keyMap.put(Param.AID_11, "");
        keyMap.put(Param.AID_12, "");
        keyMap.put(Param.AID_13, "");
        keyMap.put(Param.AID_14, "");
        keyMap.put(Param.AID_15, "");
        keyMap.put(Param.MERCHANT_ID, "");
        keyMap.put(Param.ACQUIRER_ID, "");
        keys = Collections.unmodifiableMap(keyMap);
    }

    public static final String ENC_TYPE_SRED_DUKPT = "00";
    public static final String ENC_TYPE_SRED_TRANSARMOR = "01";
    public static final String FD40_PAR_SEPARATOR = "\r\n";

    public static final int MAX_AID_CONFIGS = 15; // Maximum number of contact AID configurations

    public final HashMap<Param, String> values;

    public TerminalParams() {
        values = new HashMap<>();
    }

    public TerminalParams(TerminalParams terminalParams) {
        values = (HashMap<Param, String>) terminalParams.values.clone();
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    public byte[] toEmvParams(boolean includeConfig, boolean includeContact, boolean includeContactApps, boolean includeContactless) {

        LinkedList<Tag> emvTags = new LinkedList<>();
        LinkedList<Tag> customTags = new LinkedList<>();
        LinkedList<Tag> clTags = new LinkedList<>();

        if (includeContact || includeContactless) {
            // Specific Values to place to the EMV Tags
            if (values.containsKey(Param.CURRENCY_CODE)) {
                emvTags.add(new Tag(Type.TRANSACTION_CURRENCY_CODE, intToBcd(Integer.parseInt(getParam
                        (Param.CURRENCY_CODE)))));
            }

            if (values.containsKey(Param.TERMINAL_COUNTRY)) {
                emvTags.add(new Tag(Type.TERMINAL_COUNTRY_CODE, intToBcd(Integer.parseInt(getParam
                        (Param.TERMINAL_COUNTRY)))));
            }
        }

        if (includeContact) {

            // Create the EMV Acquirer data
            if (values.containsKey(Param.EMV_ACQUIRER_DATA)) {
                String[] paramData = getParam(Param.EMV_ACQUIRER_DATA).split("\\^");  //^ character is interpreted as \^

                if (paramData != null && paramData.length == 7) {
                    Integer RANDOM_TX_THRESHOLD = null;
                    Integer RANDOM_TX_TARGET_PERCENTAGE = null;
                    Integer RANDOM_TX_MAX_TARGET_PERCENTAGE = null;

                    try {
                        RANDOM_TX_THRESHOLD = Integer.parseInt(paramData[0]);
                        RANDOM_TX_TARGET_PERCENTAGE = Integer.parseInt(paramData[1]);
                        RANDOM_TX_MAX_TARGET_PERCENTAGE = Integer.parseInt(paramData[2]);
                    } catch (NumberFormatException nfe) {
                        // Do nothing
                    }

                    if (RANDOM_TX_THRESHOLD != null) {
                        emvTags.add(new Tag(Type.RANDOM_TX_THRESHOLD, ByteUtils.intToByteArray4
                                (RANDOM_TX_THRESHOLD.intValue(), ByteUtils.Endian.BIG)));
                    }

                    if (RANDOM_TX_TARGET_PERCENTAGE != null) {
                        emvTags.add(new Tag(Type.RANDOM_TX_TARGET_PERCENTAGE, ByteUtils.intToByteArray4
                                (RANDOM_TX_TARGET_PERCENTAGE.intValue(), ByteUtils.Endian.BIG)));
                    }

                    if (RANDOM_TX_MAX_TARGET_PERCENTAGE != null) {
                        emvTags.add(new Tag(Type.RANDOM_TX_MAX_TARGET_PERCENTAGE, ByteUtils.intToByteArray4
                                (RANDOM_TX_MAX_TARGET_PERCENTAGE.intValue(), ByteUtils.Endian.BIG)));
                    }

                    emvTags.add(new Tag(Type.TERMINAL_TYPE, Type.hexStringToByteArray(paramData[3])));
                    emvTags.add(new Tag(Type.MERCHANT_CATEGORY_CODE, Type.hexStringToByteArray(paramData[4])));
                    emvTags.add(new Tag(Type.TERMINAL_CAPABILITIES, Type.hexStringToByteArray(paramData[5])));
                    emvTags.add(new Tag(Type.ADDITIONAL_TERMINAL_CAPABILITIES, Type.hexStringToByteArray
                            (paramData[6])));
                }
            }

            if (values.containsKey(Param.DECLINE_ON_COMMS_FAILURE)) {
                emvTags.add(new Tag(Type.TAA_DECLINE_ON_COMMS_FAIL, Type.hexStringToByteArray(getParam(Param
                        .DECLINE_ON_COMMS_FAILURE))));
            }

            if (values.containsKey(Param.CVM_MASK)) {
                emvTags.add(new Tag(Type.APPLICATION_CVM_MASK, Type.hexStringToByteArray(getParam(Param
                        .CVM_MASK))));
            }
        }

        if (includeConfig) {
            addBooleanTagFromParam(customTags, Param.DEBIT_ALLOWED, Type.MSR_DEBIT_ENABLED);

            addBooleanTagFromParam(customTags, Param.CASHBACK_ALLOWED, Type.CASHBACK_ALLOWED);

            addBooleanTagFromParam(customTags, Param.MSR_CASHBACK_ALLOWED, Type.MSR_CASHBACK_ALLOWED);

            if (values.containsKey(Param.ENC_TYPE_SRED)) {
                customTags.add(new Tag(Type.SRED_ENC_TYPE, Type.hexStringToByteArray(getParam(Param
                        .ENC_TYPE_SRED))));
            }

            if (values.containsKey(Param.BDKID_SRED)) {
                customTags.add(new Tag(Type.BDK_ID_SRED, Type.hexStringToByteArray(getParam(Param.BDKID_SRED))));
            }

            if (values.containsKey(Param.BDKID_PIN)) {
                customTags.add(new Tag(Type.BDK_ID_PIN, Type.hexStringToByteArray(getParam(Param.BDKID_PIN))));
            }

            if (values.containsKey(Param.TX_TYPE_OVERRIDE)) {
                customTags.add(new Tag(Type.TX_TYPE_OVERRIDE, Type.hexStringToByteArray(getParam(Param.TX_TYPE_OVERRIDE))));
            }

            addBooleanTagFromParam(customTags, Param.PIN_BYPASS_ALLOWED, Type.PIN_BYPASS_ALLOWED);

            addBooleanTagFromParam(customTags, Param.PIN_BYPASS_NO_PROMPT, Type.PIN_BYPASS_NO_PROMPT);

            addBooleanTagFromParam(customTags, Param.MAC_TX_META_DATA, Type.TX_META_MAC_ENABLE);

            if (values.containsKey(Param.BDK_ID_TX_META)) {
                customTags.add(new Tag(Type.BDK_ID_META, Type.hexStringToByteArray(getParam(Param.BDK_ID_TX_META))));
            }

            if (values.containsKey(Param.TRANSACTION_OPERATION_MODE)) {
                customTags.add(new Tag(Type.TX_OPERATION_MODE, Type.hexStringToByteArray(getParam(Param.TRANSACTION_OPERATION_MODE))));
            }

            if (values.containsKey(Param.TERMINAL_ID)) {
                customTags.add(new Tag(Type.TERMINAL_ID, getParam(Param.TERMINAL_ID).getBytes()));
            }

            if (values.containsKey(Param.TERMINAL_CAPABILITIES_OVERRIDE)) {
                customTags.add(new Tag(Type.TERMINAL_CAPABILITIES_OVERRIDE, Type.hexStringToByteArray(getParam(Param.TERMINAL_CAPABILITIES_OVERRIDE))));
            }

            addBooleanTagFromParam(customTags, Param.RND_PINPAD_ENABLED, Type.RND_PINPAD_ENABLED);

            addBooleanTagFromParam(customTags, Param.DENY_COMPROMISED_TX, Type.DENY_COMPROMISED_TX);

            addBooleanTagFromParam(customTags, Param.DISALLOW_OFFLINE_PIN, Type.DISALLOW_OFFLINE_PIN);

            addBooleanTagFromParam(customTags, Param.DISALLOW_LIMP_MODE, Type.DISALLOW_LIMP_MODE);

            addBooleanTagFromParam(customTags, Param.OFFLINE_PAYMENTS_AVAILABLE, Type.OFFLINE_PAYMENTS_AVAILABLE);

            addBooleanTagFromParam(customTags, Param.DCC_ALLOWED_ICC, Type.DCC_ALLOWED_ICC);

            addBooleanTagFromParam(customTags, Param.DCC_ALLOWED_MS, Type.DCC_ALLOWED_MS);

            addBooleanTagFromParam(customTags, Param.LANGUAGE_SELECTION_ENABLED, Type.LANGUAGE_SELECTION_ENABLED);

            addBooleanTagFromParam(customTags, Param.ALLOW_ICC_DISABLE, Type.ALLOW_ICC_DISABLE);

            addIntegerTagFromParam(customTags, Param.RKI_PROTOCOL_VERSION, Type.RKI_PROTOCOL_VERSION);

            addIntegerTagFromParam(customTags, Param.ONLINE_PIN_FORMAT, Type.ONLINE_PIN_FORMAT);
        }

        if (includeContactApps) {

            if (values.containsKey(Param.AID_1)) {
                int aidCnt = 0;

                LinkedList<Tag> aidsList = new LinkedList<>();
                LinkedList<Tag> aidsConfig = new LinkedList<>();
                LinkedList<Tag> aidsPartial = new LinkedList<>();

                for (int i=1; i<=MAX_AID_CONFIGS; i++) {
                    Param param = Param.valueOf("AID_" + i);

                    if (values.containsKey(param)) {
                        String[] paramData = values.get(param).split("\\^");  //^ character is interpreted as \^

                        if (paramData != null && paramData.length == 8) {
                            // Create a AIDS List tag and add it to the list
                            aidsList.add(new Tag(Type.AIDS_LIST, Type.hexStringToByteArray(paramData[0])));

                            Integer FLOOR_LIMIT = 0;

                            ByteArrayOutputStream aidConfigBlob = new ByteArrayOutputStream();

                            try {
                                try {
                                    FLOOR_LIMIT = Integer.parseInt(paramData[1]);
                                } catch (NumberFormatException nfe) {
                                    // Do nothing
                                }

                                aidConfigBlob.write(new Tag(Type.APPLICATION_IDENTIFIER_AID_TERMINAL, Type.hexStringToByteArray(paramData[0])).toModifiedTLV());
                                aidConfigBlob.write(new Tag(Type.TERMINAL_FLOOR_LIMIT, ByteUtils.intToByteArray4(FLOOR_LIMIT)).toModifiedTLV());
                                aidConfigBlob.write(new Tag(Type.DYNAMIC_DATA_AUTHENTICATION_DATA_OBJECT_LIST_DDOL, Type.hexStringToByteArray(paramData[2])).toModifiedTLV());
                                aidConfigBlob.write(new Tag(Type.TRANSACTION_CERTIFICATE_DATA_OBJECT_LIST_TDOL, Type.hexStringToByteArray(paramData[3])).toModifiedTLV());
                                aidConfigBlob.write(new Tag(Type.TERMINAL_ACTION_CODE_DEFAULT, Type.hexStringToByteArray(paramData[4])).toModifiedTLV());
                                aidConfigBlob.write(new Tag(Type.TERMINAL_ACTION_CODE_DENIAL, Type.hexStringToByteArray(paramData[5])).toModifiedTLV());
                                aidConfigBlob.write(new Tag(Type.TERMINAL_ACTION_CODE_ONLINE, Type.hexStringToByteArray(paramData[6])).toModifiedTLV());
                                aidConfigBlob.write(new Tag(Type.APPLICATION_VERSION_NUMBER, Type.hexStringToByteArray(paramData[7].substring(0, paramData[7].length() - 1))).toModifiedTLV()); //Remove last trailing char
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            Param paramAidCvmMask = Param.valueOf("AID_CVM_MASK_" + i);
                            if (paramAidCvmMask != null) {
                                if (values.containsKey(paramAidCvmMask)) {
                                    try {
                                        aidConfigBlob.write(new Tag(Type.APPLICATION_CVM_MASK, ByteUtils.fromHexString(values.get(paramAidCvmMask))).toModifiedTLV());
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            Param paramAidCashbackCvmMask = Param.valueOf("AID_CASHBACK_CVM_MASK_" + i);
                            if (paramAidCashbackCvmMask != null) {
                                if (values.containsKey(paramAidCashbackCvmMask)) {
                                    try {
                                        aidConfigBlob.write(new Tag(Type.AIDS_CASHBACK_CVM_MASK, ByteUtils.fromHexString(values.get(paramAidCashbackCvmMask))).toModifiedTLV());
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            Param paramAidCashbackDisable = Param.valueOf("AID_DISABLE_CASHBACK_" + i);
                            if (paramAidCashbackDisable != null) {
                                if (values.containsKey(paramAidCashbackDisable)) {
                                    try {
                                        Integer aidCashbackDisableValue = 0;

                                        try {
                                            aidCashbackDisableValue = Integer.parseInt(values.get(paramAidCashbackDisable));
                                        } catch (NumberFormatException nfe) {
                                            // Do nothing
                                        }

                                        // "Disable" is a friendly name but the terminal wants "enable" so invert the value
                                        aidConfigBlob.write(new Tag(Type.CASHBACK_ALLOWED, new byte[]{(byte) (aidCashbackDisableValue == 1 ? 0 : 1)}).toModifiedTLV());
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            //Add the last created config data
                            aidsConfig.add(new Tag(Type.AIDS_CONFIG, aidConfigBlob.toByteArray()));

                            boolean allowPartial = true; // Terminal will disable partial by default, so default to true here to match the terminal behavior

                            Param paramPartial = Param.valueOf("AID_PARTIAL_" + i);
                            if (paramPartial != null) {
                                if (values.containsKey(paramPartial)) {
                                    Integer partialValue = null;

                                    try {
                                        partialValue = Integer.parseInt(values.get(paramPartial));
                                    } catch (NumberFormatException nfe) {
                                        // Do nothing
                                    }

                                    if (partialValue != null && partialValue == 0) {
                                        allowPartial = false;
                                    }
                                }
                            }

                            // Add a blank tag to serve as the flag for allowing partial
                            if (allowPartial) {
                                aidsPartial.add(new Tag(Type.AIDS_PARTIAL, new byte[]{}));
                            }

                            aidCnt = aidCnt + 1;
                        }
                    }
                }

                if (aidCnt > 0) {
                    customTags.add(new Tag(Type.AIDS_LENGTH, new byte[] { (byte) aidCnt }));

                    for (Tag cTag: aidsList) {
                        customTags.add(cTag);
                    }

                    for (Tag cTag: aidsConfig) {
                        customTags.add(cTag);
                    }

                    for (Tag cTag: aidsPartial) {
                        customTags.add(cTag);
                    }
                }
            }
        }

        if (includeContactless) {

            customTags.add(new Tag(Type.CONFIG_TYPE, new byte[] { 0x01 }));

            // Contactless AID configuration
            if (values.containsKey(Param.SUPPORTED_AIDS)) {
                String[] aids = getParam(Param.SUPPORTED_AIDS).split("\\^");

                if (aids.length > 0) {

                    // Initialize variables to help with the CL configuration
                    // An AID whose trailing pair field is empty still counts; split drops that field.
                    int aidsNum = (aids.length + 1) / 2;
                    clTags.add(new Tag(Type.AIDS_LENGTH, true, new byte[] { (byte) aidsNum }));

                    Tag[] aidsList = new Tag[aidsNum];
                    Tag[] aidsConfig = new Tag[aidsNum];
                    Tag[] aidsPartial = new Tag[aidsNum];
                    Tag[] aidsFilter = new Tag[aidsNum];
                    Tag[] aidsConfigFilters = new Tag[aidsNum];
                    Tag[] aidsOptional = new Tag[aidsNum];
                    Tag[] aidsExclude = new Tag[aidsNum];
                    boolean aidsExcludePresent = false;

                    for (int i = 0, j = 0; i < aids.length; i = i + 2, j++) {
                        String aid = aids[i];

                        aidsList[j] = new Tag(Type.AIDS_LIST, true, Type.hexStringToByteArray(aid));
                        Tag aidConfigTag = new Tag(Type.AIDS_CONFIG, true, new byte[] {});
                        Tag aidOptionalTag = new Tag(Type.AIDS_OPTIONAL, true, new byte[] {});

                        aidsConfig[j] = aidConfigTag;
                        Param paramConfig = Param.valueOf("AID_CL_" + (j + 1));
                        if (paramConfig != null) {
                            if (values.containsKey(paramConfig)) {
                                aidConfigTag.setData(Type.hexStringToByteArray(values.get(paramConfig)));
                            }
                        }

                        aidsOptional[j] = aidOptionalTag;
                        Param paramOptConfig = Param.valueOf("AID_OPTIONAL_" + (j + 1));
                        if (paramOptConfig != null) {
                            if (values.containsKey(paramOptConfig)) {
                                aidOptionalTag.setData(Type.hexStringToByteArray(values.get(paramOptConfig)));
                            }
                        }

                        boolean allowPartial = true; // Terminal will disable partial by default, so default to true here to match the terminal behavior

                        Param paramPartial = Param.valueOf("AID_TAG_PARTIAL_" + (j + 1));
                        if (paramPartial != null) {
                            if (values.containsKey(paramPartial)) {
                                Integer partialValue = null;

                                try {
                                    partialValue = Integer.parseInt(values.get(paramPartial));
                                } catch (NumberFormatException nfe) {
                                    // Do nothing
                                }

                                if (partialValue != null && partialValue == 0) {
                                    allowPartial = false;
                                }
                            }
                        }

                        // Add a blank tag to serve as the flag for allowing partial
                        if (allowPartial) {
                            aidsPartial[j] = new Tag(Type.AIDS_PARTIAL,  true, new byte[] {});
                        }

                        byte filter = 0;
                        Param paramFilter = Param.valueOf("AID_TAG_FILTER_" + (j + 1));
                        if (paramFilter != null) {
                            if (values.containsKey(paramFilter)) {
                                String paramFilterValue = values.get(paramFilter);
                                if (paramFilterValue.length() == 2) {
                                    filter = ByteUtils.fromHexString(paramFilterValue)[0];
                                }
                            }
                        }
                        aidsFilter[j] = new Tag(Type.AIDS_TXTYPE_FILTER, true, new byte[] {filter});

                        Tag configFilterTag = new Tag(Type.AIDS_FILTER, true, new byte[] {});
                        Param paramConfigFilter = Param.valueOf("AID_CL_FILTER_" + (j + 1));
                        if (paramConfigFilter != null) {
                            if (values.containsKey(paramConfigFilter)) {
                                String paramConfigFilterValue = values.get(paramConfigFilter);
                                if (paramConfigFilterValue.length() > 0) {
                                    configFilterTag.setData(ByteUtils.fromHexString(paramConfigFilterValue));
                                }
                            }
                        }
                        aidsConfigFilters[j] = configFilterTag;

                        Param paramExclude = Param.valueOf("AID_EXCLUDE_" + (j + 1));
                        if (paramExclude != null) {
                            if (values.containsKey(paramExclude)) {
                                String paramExcludeValue = values.get(paramExclude);
                                if (paramExcludeValue.length() % 2 == 0) {
                                    aidsExclude[j] = new Tag(Type.AIDS_EXCLUDE_FILTER, true, ByteUtils.fromHexString(paramExcludeValue));
                                    aidsExcludePresent = true;
                                }
                            }
                        }
                    }

                    // Add all the AIDS_LIST together
                    for (int i=0; i<aidsNum; i++) {
                        clTags.add(aidsList[i]);
                    }

                    // Add all the AIDS_CONFIG together
                    for (int i=0; i<aidsNum; i++) {
                        clTags.add(aidsConfig[i]);
                    }

                    // Add all the AIDS_PARTIAL together
                    for (int i=0; i<aidsNum; i++) {
                        if (aidsPartial[i] != null) {
                            clTags.add(aidsPartial[i]);
                        }
                    }

                    // Add all the AIDS_TXTYPE_FILTER
                    for (int i=0; i<aidsNum; i++) {
                        clTags.add(aidsFilter[i]);
                    }

                    // Add all the AIDS_FILTER
                    for (int i=0; i<aidsNum; i++) {
                        clTags.add(aidsConfigFilters[i]);
                    }

                    // Add optional tags
                    if (validateOptional(aidsConfig, aidsOptional)) {
                        // Add all the AIDS_OPTIONAL
                        for (int i=0; i<aidsNum; i++) {
                            clTags.add(aidsOptional[i]);
                        }
                    }

                    // Add optional aids exclusion list if there are any present
                    if (aidsExcludePresent) {
                        // add all the AIDS_EXCLUDE
                        for (int i=0; i<aidsNum; i++) {
                            if (aidsExclude[i] != null) {
                                clTags.add(aidsExclude[i]);
                            } else {
                                clTags.add(new Tag(Type.AIDS_EXCLUDE_FILTER, true, new byte[] {}));
                            }
                        }
                    }
                }
            }
        }

        return toEmvPacket(emvTags, customTags, clTags);
    }

    public boolean validateOptional(Tag[] aidConfigs, Tag[] optionalConfigs) {
        if (aidConfigs.length == optionalConfigs.length) {
            for (int i=0; i<aidConfigs.length; i++) {
                byte[] aidTagsData = aidConfigs[i].getData();
                byte[] tempCollection = new byte[aidTagsData.length+6];
                ByteBuffer buff = ByteBuffer.wrap(tempCollection);
                buff.putShort((short)aidTagsData.length);
                buff.putShort((short)0);
                buff.putShort((short)aidTagsData.length);
                buff.put(aidTagsData);
                TagCollection collection = new TagCollection(buff.array());
                byte[] matchingOptional = optionalConfigs[i].getData();
                if (matchingOptional.length/2 != collection.getTagsContactless().size()){
                    return false;
                }
            }
        } else {
            return false;
        }
        return true;
    }

    private void addBooleanTagFromParam(LinkedList<Tag> tags, Param param, Type type) {
        if (values.containsKey(param)) {
            byte[] data = new byte[1];

            try {
                if (Integer.parseInt(getParam(param)) == 1) {
                    data[0] = '\u0001';
                }
            } catch (NumberFormatException numberFormatException) {
                data[0] = '\u0000';
            }

            tags.add(new Tag(type, data));
        }
    }

    private void addIntegerTagFromParam(LinkedList<Tag> tags, Param param, Type type) {
        if (values.containsKey(param)) {
            Integer value = null;

            try {
                value = Integer.valueOf(getParam(param));
            } catch (NumberFormatException ignore) {
                value = null;
            }

            if (value != null) {
                tags.add(new Tag(type, new byte[] { (byte)(value.intValue() & 0xff)}));
            }
        }
    }

    public static byte[] toEmvPacket(List<Tag> emvTags, List<Tag> customTags, List<Tag> clTags) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        int len = 0;
        int emvLen = 0;
        int clLen = 0;

        try {
            outputStream.write(new byte[] {0,0,0,0,0,0});

            for (Tag cTag: emvTags) {
                outputStream.write(cTag.toModifiedTLV());
            }

            emvLen = (outputStream.size() - 6);

            for (Tag cTag: clTags) {
                outputStream.write(cTag.toModifiedTLV());
            }

            clLen = (outputStream.size() - emvLen - 6);

            for (Tag cTag: customTags) {
                outputStream.write(cTag.toModifiedTLV());
            }

            len = outputStream.size() - 6;
        } catch (IOException e) {
            e.printStackTrace();
        }

        byte[] output = outputStream.toByteArray();

        output[0] = (byte)((len >> 8) & 0xFF);
        output[1] = (byte)(len & 0xFF);
        output[2] = (byte)((emvLen >> 8) & 0xFF);
        output[3] = (byte)(emvLen & 0xFF);
        output[4] = (byte)((clLen >> 8) & 0xFF);
        output[5] = (byte)(clLen & 0xFF);

        return output;
    }

    private byte[] intToBcd(int input) {
        byte[] result = null;

        if (input <= 9999 && input >= 0) {
            int thousands = input / 1000;
            int afterThousands = input - (thousands * 1000);

            int hundreds = afterThousands / 100;
            int afterHundreds = afterThousands - (hundreds * 100);

            int tens = afterHundreds / 10;
            int ones = afterHundreds - (tens * 10);

            result = new byte[] {(byte)((thousands << 4) | hundreds), (byte)((tens << 4) | ones)};
        }

        return result;
    }

    public String generateMergedParams() {
        StringBuffer params = new StringBuffer();

        for (Param param : keys.keySet()) {
            if (values.containsKey(param)) {
                String key = keys.get(param);

                if (key != null) {
                    String value = values.get(param);

                    if (value == null || value.isEmpty()) {
                       value = "";
                    }
                    params.append(key).append(value).append(FD40_PAR_SEPARATOR);
                }
            }
        }

        return params.toString();
    }

    public String getParam(Param param) {
        return values.get(param);
    }

    public boolean hasParam(Param param) {
        return values.containsKey(param);
    }

    public boolean isParamTrue(Param param) {
        if (hasParam(param)) {

            String paramValue = getParam(param);
            if (paramValue != null) {
                Integer value = 0;

                try {
                    value = Integer.parseInt(paramValue);
                } catch (NumberFormatException nfe) {
                    return false;
                }

                if (value == 1) {
                    return true;
                } else {
                    return false;
                }
            }
        }

        return false;
    }

    public Long getLongParam(Param param){
        if (hasParam(param)) {
            String paramValue = getParam(param);

            if (paramValue != null) {

                try {
                    return Long.parseLong(paramValue);
                } catch (NumberFormatException ignore) {
                }
            }
        }
        return null;
    }

    public Integer getIntegerParam(Param param){
        if (hasParam(param)) {
            String paramValue = getParam(param);

            if (paramValue != null) {

                try {
                    return Integer.parseInt(paramValue);
                } catch (NumberFormatException ignore) {
                }
            }
        }
        return null;
    }

    public void setParam(Param param, String s) {
        values.put(param, s);
    }

    public void removeParam(Param param) {
        values.remove(param);
    }
}
