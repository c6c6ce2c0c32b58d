package io.gong.mobileapp.screens.call;

import android.net.Uri;

import io.gong.mobileapp.App;

/** Opens the call screen as a call link does and waits until the call's details have loaded. */
public final class CallScreens {
    private CallScreens() {
    }

    public static CallScreenActivity open(String linkQuery) {
        CallScreenActivity screen = (CallScreenActivity) App.start(Uri.parse("https://app.company.example/call?" + linkQuery));
        App.waitFor(() -> screen.getViewModel().getCallDetails().getValue() != null);
        return screen;
    }

    public static void click(CallScreenActivity screen, int id) {
        screen.findViewById(id).performClick();
    }
}
