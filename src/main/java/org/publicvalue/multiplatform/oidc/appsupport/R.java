package org.publicvalue.multiplatform.oidc.appsupport;

public final class R {
    private R() { }

    public static final class xml {
        private xml() { }

        public static int backup_rules = 2131951616;

        public static int data_extraction_rules = 2131951617;
    }
}
