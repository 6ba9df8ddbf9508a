/*
 * Message describing a print job: an order by id, selected item ids, image URLs, a list of
 * strings, a payment or payment record, or a whole client order, plus a bin name and a reason.
 * Each static factory fills only the fields its job needs and leaves the rest null. toJson
 * serializes the whole object with the shared Json mapper.
 */
package com.calvotro.common.message;

import com.calvotro.common.base.ClientOrder;
import com.calvotro.core.api.payments.Payment;
import com.calvotro.core.api.payments.PaymentRecord;
import com.calvotro.sdk.Json;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PrintJobMessage {
    public String orderId;
    public ArrayList<String> itemIds;
    public ArrayList<String> imageUrls;
    public List<String> stringList;
    public String paymentId;
    public String refundId;
    public String creditId;
    public String binName;
    public Payment payment;
    public PaymentRecord paymentRecord;
    public String reason;
    public ClientOrder clientOrder;

    /**
     * Public no-argument constructor, which mappers that build objects reflectively require. The
     * factories use the private constructor instead.
     */
    public PrintJobMessage() {
    }

    /**
     * Sets every field except the three object ids, which it always clears to null. Note that the
     * argument order differs from the field order, because imageUrls comes before stringList here.
     */
    private PrintJobMessage(String orderId, ArrayList<String> itemIds, ArrayList<String> imageUrls, List<String> stringList,
            String binName, Payment payment, PaymentRecord paymentRecord, String reason, ClientOrder clientOrder) {
        this.orderId = orderId;
        this.itemIds = itemIds;
        this.stringList = stringList;
        this.imageUrls = imageUrls;
        this.paymentId = null;
        this.refundId = null;
        this.creditId = null;
        this.binName = binName;
        this.payment = payment;
        this.paymentRecord = paymentRecord;
        this.reason = reason;
        this.clientOrder = clientOrder;
    }

    /**
     * All fields null.
     */
    public static PrintJobMessage empty() {
        return new PrintJobMessage(null, null, null, null, null, null, null, null, null);
    }

    public static PrintJobMessage withOrderID(String orderId) {
        return new PrintJobMessage(orderId, null, null, null, null, null, null, null, null);
    }

    /**
     * Same as withOrderID(orderId), but with a bin name as well.
     */
    public static PrintJobMessage withBinName(String orderId, String binName) {
        return new PrintJobMessage(orderId, null, null, null, binName, null, null, null, null);
    }

    /**
     * Sets the payment, refund and credit ids after construction, because the constructor has no
     * parameters for them. Any of these ids may be null.
     */
    public static PrintJobMessage withObjectAndOthersID(final String orderId, final String paymentId, final String refundId, final String creditId) {
        PrintJobMessage msg = new PrintJobMessage(orderId, null, null, null, null, null, null, null, null);
        msg.paymentId = paymentId;
        msg.refundId = refundId;
        msg.creditId = creditId;

        return msg;
    }

    /**
     * This overload also takes the ids of the items to print; the list is stored by reference.
     */
    public static PrintJobMessage withOrderID(String orderId, ArrayList<String> itemIds) {
        return new PrintJobMessage(orderId, itemIds, null, null, null, null, null, null, null);
    }

    public static PrintJobMessage withStringList(List<String> list) {
        return new PrintJobMessage(null, null, null, list, null, null, null, null, null);
    }

    public static PrintJobMessage withImageUrls(ArrayList<String> imageUrls) {
        return new PrintJobMessage(null, null, imageUrls, null, null, null, null, null, null);
    }

    /**
     * Returns null when the mapper throws IOException, after printing the stack trace, so callers
     * must handle a null result.
     */
    public String toJson() {
        String json = null;
        try {
            json = Json.mapper.writeValueAsString(this);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return json;
    }
    
    /**
     * Fills payment and leaves paymentRecord null; createPaymentRecordMessage does the reverse.
     */
    public static PrintJobMessage createPaymentMessage(String orderId,
                                                       Payment payment,
                                                       String reason,
                                                       String binName) {
        return new PrintJobMessage(orderId, null, null, null, binName, payment, null, reason, null);
    }

    public static PrintJobMessage createPaymentRecordMessage(String orderId,
                                                             PaymentRecord paymentRecord,
                                                             String reason,
                                                             String binName) {
        return new PrintJobMessage(orderId, null, null, null, binName, null, paymentRecord, reason, null);
    }

    /**
     * orderId stays null here, because the order travels whole in clientOrder.
     */
    public static PrintJobMessage createStaticOrderMessage(ClientOrder clientOrder,
                                                           ArrayList<String> itemIds) {
        return new PrintJobMessage(null, itemIds, null, null, null, null, null, null, clientOrder);
    }
}
