package com.obmetia.utapro;

public final class Manifest {
    public static final class permission {
        /**
         * Permission name built on the application package com.obmetia.utapro.
         */
        public static final String MAPS_RECEIVE = "com.obmetia.utapro.permission.MAPS_RECEIVE";
    }
}
