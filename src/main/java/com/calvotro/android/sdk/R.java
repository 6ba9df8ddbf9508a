package com.calvotro.android.sdk;

public final class R {
    public static final class id {
        public static final int instruction = 2131690105;
        public static final int mainLayout = 2131689748;
        public static final int rotateInstructions = 2131690106;
        public static final int title = 2131689587;
    }

    public static final class layout {
        public static final int return_to_merchant_dialog_fragment = 2130903210;
        public static final int rotate_to_customer_dialog_fragment = 2130903211;
        public static final int rotate_to_merchant_dialog_fragment = 2130903212;
    }

    public static final class string {
        public static final int backToRegisterDescription = 2131165261;
        public static final int permission_pop_cash_drawer = 2131166314;
        public static final int returnToMerchant = 2131165197;
        public static final int returnToMerchantFontFamily = 2131165199;
        public static final int returnToMerchantPaymentSuccessful = 2131165198;
        public static final int returnToMerchantTitle = 2131165914;
        public static final int rotateInstructions = 2131165917;
        public static final int title_activity_account_chooser = 2131166016;
    }

    public static final class style {
        public static final int DialogThemeNoWindow = 2131427609;
        public static final int Instructions = 2131427658;
        public static final int ReturnToMerchantInstructions = 2131427912;
        public static final int ReturnToMerchantTitle = 2131427913;
        public static final int RotateToCustomer = 2131427914;
        public static final int RotateToMerchant = 2131427915;
    }
}
