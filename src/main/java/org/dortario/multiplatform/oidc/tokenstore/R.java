package org.dortario.multiplatform.oidc.tokenstore;

public final class R {
    private R() { }
}
