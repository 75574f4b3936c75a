package io.vov.vitamio;

/**
 * Wrapper class for Vitamio resources, you can create java file which is the same path 
 * as Vitamio in the app, then use these integers like use the Android resources.
 *
 */
public class R {

	public static final class raw {
        public static final int libarm = 0x7f040000;
        public static final int pub = 0x7f040001;
    }

}
