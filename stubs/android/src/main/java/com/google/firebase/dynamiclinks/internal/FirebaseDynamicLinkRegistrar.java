// Stand-in of firebase-dynamic-links (com.google.firebase.dynamiclinks.internal.FirebaseDynamicLinkRegistrar),
// which no registry here serves. Named in the app's manifest as a Firebase component registrar.
package com.google.firebase.dynamiclinks.internal;

import app.dynamiclink.DynamicLinks;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRegistrar;

import java.util.Collections;
import java.util.List;

public class FirebaseDynamicLinkRegistrar implements ComponentRegistrar {

    @Override
    public List<Component<?>> getComponents() {
        return Collections.singletonList(
                Component.builder(DynamicLinks.class).factory(c -> new FirebaseDynamicLinksImpl()).build());
    }
}
