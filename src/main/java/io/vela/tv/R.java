package io.vela.tv;

public final class R {
    private R() {
    }

    public static final class style {
        private style() {
        }

        public static int Theme_Vela_Tv = 2131296264;
    }
}
