/*
 * Integer constants for the bus API's flag and code fields, plus a lookup from currency code to a
 * display symbol.
 */
package com.bellenor.tt.amsbus.client.android.api;

public class AwsEnums {

    /**
     * Each value is a distinct single bit from 0x1 to 0x4000, so several flags can be combined
     * with | and tested with &.
     */
    public static class FLAGS {
        public static final int BACK = 1;
        public static final int OPEN = 0x0002;
        public static final int NOPLACE = 0x0004;
        public static final int RESERVE = 0x0008;
        public static final int DOG = 0x0010;
        public static final int INVALID = 0x0020;
        public static final int ETICKET = 0x0040;
        public static final int NAHLASKA = 0x0080;
        public static final int SALERES = 0x0100;
        public static final int ENOTPRINT = 0x0200;
        public static final int ESALEALLOW = 0x0400;
        public static final int SOLD_BY_DRIVER = 0x0800;
        public static final int LOCKED = 0x1000;
        public static final int PRINTA4 = 0x002000;
        public static final int PROCESS = 0x004000;
    }

    /**
     * Sequential codes rather than bits, so exactly one value applies at a time.
     */
    public static class BUSLOCKTYPE {
        public static final int UNLOCKED = 0;
        public static final int LOCKED_BY_AMS_CONFLICTS = 1;
        public static final int LOCKED_BY_AMS_8_MINS = 2;
        public static final int LOCKED_BY_TELMAX = 3;
    }

    /**
     * Powers of two from 1 to 16, so these values combine as a bit set.
     */
    public static class BUSBLOCK {
        public static final int BLOCK = 1;
        public static final int CANBLOCK = 2;
        public static final int CANUNBLOCK = 4;
        public static final int LOCKED = 8;
        public static final int DOGOCCUPIED = 16;
    }

    public static class CURRENCY {

        public static final int KC = 0;
        public static final int EUR = 1;
        public static final int BGN = 2;

        /**
         * Maps the three codes to "Kč", "€" and "BGN". Any other value throws RuntimeException, so
         * callers must pass only KC, EUR or BGN.
         */
        public static String getCurrencySymbol(int currency) {
            switch (currency) {
                case KC:
                    return "Kč";
                case EUR:
                    return "€";
                case BGN:
                    return "BGN";
                default:
                    throw new RuntimeException("CURRENCY|getCurrencySymbol");
            }
        }

    }

    /**
     * Long bit flags; the values jump from 16 to 1024, leaving the bits in between unassigned, and
     * the highest value is 2^20.
     */
    public static class VLAJKY {
        public static final long BLOK=1;             // klikatelne sedadlo
        public static final long INV=2;              // zpusobilost pro invalidu
        public static final long OKNO=4;             // u okna
        public static final long CHODBA=8;           // u chodby
        public static final long NAHORE=16;
        public static final long PROD=1024;          // sedadlo, jehoz prodej je mozny
        public static final long REZ=2048;
        public static final long PROCESS=4096;
        public static final long PROCESSE=8192;      // polozka zpracovana
        public static final long ETICKET=16384;      // je na tiskarne
        public static final long NAHLASKA=32768;     // je vystavena nahlaska
        public static final long MULTI=65536;        // byla vydana kolekce
        public static final long INTREZ=131072;
        public static final long RIDIC=262144;       // obsazeny sedadlem ridice
        public static final long USEK=524288;        // obsazeny cestou do jinyho useku
        public static final long PRINTA4=1048576;
    }

}
