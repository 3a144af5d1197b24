package fr.mirafen.spectrasampler;

public final class R {
    public static final class attr {
    }
    public static final class mipmap {
        public static final int ic_launcher = 2130837504;
    }
}
