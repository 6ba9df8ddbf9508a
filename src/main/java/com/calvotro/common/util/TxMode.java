/*
 * Holds one process-wide transaction mode, which stays NOT_DEFINED until checkForTxMode reads the
 * terminal parameters. getTxMode returns only the last stored value, so checkForTxMode has to run
 * first.
 */
package com.calvotro.common.util;

import android.content.Context;

import com.calvotro.common2.terminalparams.TerminalParamsSyncClient;
import com.calvotro.core.api.terminal.fd40.TerminalParams;

public enum TxMode {
    NOT_DEFINED,
    INTERNATIONAL,
    GERMAN;

    private static TxMode txMode = TxMode.NOT_DEFINED;

    public static TxMode getTxMode() {
        return txMode;
    }

    public static void checkForTxMode(Context context) {
        TerminalParamsSyncClient tpsc = new TerminalParamsSyncClient(context);
        TerminalParams terminalParams = tpsc.getTerminalParams();
        if (terminalParams == null || terminalParams.isEmpty()) {
            txMode = NOT_DEFINED;
        } else {
            // "01" maps to GERMAN and "00" to INTERNATIONAL; any other value leaves the previously
            // stored mode unchanged.
            String mode = terminalParams.getParam(TerminalParams.Param.TRANSACTION_OPERATION_MODE);
            if ("01".equals(mode)) {
                txMode = GERMAN;
            } else if ("00".equals(mode)) {
                txMode = INTERNATIONAL;
            }
        }
    }
}
