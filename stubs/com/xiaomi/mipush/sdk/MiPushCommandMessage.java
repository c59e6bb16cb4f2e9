/*
 * Stand-in for the command result of Xiaomi's push SDK (not served by any registry), read from the
 * broadcast that MiPushClient sends.
 */
package com.xiaomi.mipush.sdk;

import android.content.Intent;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MiPushCommandMessage {
    static final String COMMAND = "command";
    static final String RESULT_CODE = "resultCode";
    static final String REASON = "reason";
    static final String ARGUMENTS = "commandArguments";

    private final String command;
    private final int resultCode;
    private final String reason;
    private final List<String> commandArguments;

    MiPushCommandMessage(Intent intent) {
        command = intent.getStringExtra(COMMAND);
        resultCode = intent.getIntExtra(RESULT_CODE, -1);
        reason = intent.getStringExtra(REASON);
        String[] arguments = intent.getStringArrayExtra(ARGUMENTS);
        commandArguments = arguments == null
                ? Collections.<String>emptyList() : Arrays.asList(arguments);
    }

    public String getCommand() {
        return command;
    }

    /** 0 on success. */
    public int getResultCode() {
        return resultCode;
    }

    public String getReason() {
        return reason;
    }

    /** For a registration, the registration id. */
    public List<String> getCommandArguments() {
        return commandArguments;
    }
}
