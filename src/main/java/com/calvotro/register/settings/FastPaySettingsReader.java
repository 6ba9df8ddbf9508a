/*
 * Decides whether fast pay is on and reports the answer to the listener given at construction. It
 * requests only the FAST_PAY_ENABLED setting. On readSettings it pulls the tender list from the
 * provider, so fast pay needs both that setting and an enabled cash tender.
 */
package com.calvotro.register.settings;

import com.calvotro.common2.settings.Settings;
import com.calvotro.core.api.tenders.MerchantTender;
import com.calvotro.sdk.v3.merchant.SettingName;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class FastPaySettingsReader implements SettingsReader {
    private SettingsReadListener listener;
    private MerchantTenderProvider tenderProvider;

    public interface SettingsReadListener {
        void onFastPaySettingsRead(boolean fastPayEnabled);
    }

    public interface MerchantTenderProvider {
        public List<MerchantTender> getMerchantTenders();
    }

    public FastPaySettingsReader(SettingsReadListener listener, MerchantTenderProvider tenderProvider) {
        this.listener = listener;
        this.tenderProvider = tenderProvider;
    }

    @Override
    public Collection<SettingName> getRequiredSettings() {
        return Collections.singletonList(SettingName.FAST_PAY_ENABLED);
    }

    @Override
    public void readSettings(Settings settings) {
        // Stays false if no tender has the cash label key; the first match decides and the loop
        // stops there.
        boolean acceptsCashTender = false;
        List<MerchantTender> merchantTenders = tenderProvider.getMerchantTenders();
        for (MerchantTender merchantTender : merchantTenders) {
            if (merchantTender.labelKey.equals("com.calvotro.tender.cash")) {
                acceptsCashTender = merchantTender.enabled;
                break;
            }
        }
        // A missing setting reads as false.
        boolean fastPayEnabled = settings.getBoolean(SettingName.FAST_PAY_ENABLED.name(), false) && acceptsCashTender;
        this.listener.onFastPaySettingsRead(fastPayEnabled);
    }
}
