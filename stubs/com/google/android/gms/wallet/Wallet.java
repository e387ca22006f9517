// Stand-in for Google Pay (com.google.android.gms.wallet), a billing service that is not served:
// only the members that RavKavPlugin calls. It answers unpaid: the client is never ready to pay,
// and only a test's own call can answer the payment sheet with payment data.
package com.google.android.gms.wallet;

import android.app.Activity;

public final class Wallet {
    private Wallet() {}

    public static PaymentsClient getPaymentsClient(Activity activity, WalletOptions options) {
        return new PaymentsClient();
    }

    public static final class WalletOptions {
        public final int environment;
        public final int theme;

        WalletOptions(int environment, int theme) {
            this.environment = environment;
            this.theme = theme;
        }

        public static final class Builder {
            private int environment;
            private int theme;

            public Builder setEnvironment(int environment) {
                this.environment = environment;
                return this;
            }

            public Builder setTheme(int theme) {
                this.theme = theme;
                return this;
            }

            public WalletOptions build() {
                return new WalletOptions(environment, theme);
            }
        }
    }
}
