package org.publicvalue.multiplatform.oidc.tokenstore;

public final class R {
    private R() { }
}
