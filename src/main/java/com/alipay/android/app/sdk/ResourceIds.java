/*
 * Defines only compile-time int constants, grouped into six nested classes by name; nothing here
 * reads, computes or checks them. Because each is a static final int with a constant initializer,
 * Java copies the value into any class that uses it, so a changed value only reaches callers once
 * they are recompiled. Within every group the values are distinct, and the names give no hint of
 * numeric order.
 */
package com.alipay.android.app.sdk;

public final class ResourceIds{

	public static final class IdRes{

        /**
         * The fifteen values fill every step from resIdOne's, the lowest, to resIdSeven's, the
         * highest, with none skipped.
         */
        public static final int resIdOne=0x7f060011;
        public static final int resIdTwo=0x7f060013;
        public static final int resIdThree=0x7f060012;
        public static final int resIdFour=0x7f060014;
        public static final int resIdFive=0x7f060019;
        public static final int resIdSix=0x7f060015;

        public static final int resIdSeven=0x7f06001f;

        public static final int resIdEight=0x7f06001d;
        public static final int resIdNine=0x7f06001c;
        public static final int resIdTen=0x7f06001e;
        public static final int resIdEleven=0x7f06001a;
        public static final int resIdTwelve=0x7f06001b;
        public static final int resIdThirteen=0x7f060017;
        public static final int resIdFourteen=0x7f060018;
        public static final int resIdFifteen=0x7f060016;    
    }
    
    public static final class BoolRes{
        /**
         * boolTwo holds the lowest of the three values and boolOne the highest.
         */
        public static final int boolOne=0x7f0a0007;
        public static final int boolTwo=0x7f0a0005;
        public static final int boolThree=0x7f0a0006;
    }
    
    public static final class DrawableRes{
        /**
         * drawableOne through drawableSeven rise by one each; the last six values leave gaps, so
         * stepping by one from a name does not reach the next.
         */
        public static final int drawableOne=0x7f020065;
        public static final int drawableTwo=0x7f020066;
        public static final int drawableThree=0x7f020067;
        public static final int drawableFour=0x7f020068;
        public static final int drawableFive=0x7f020069;
        public static final int drawableSix=0x7f02006a;
        public static final int drawableSeven=0x7f02006b;
        public static final int drawableEight=0x7f020105;
        public static final int drawableNine=0x7f02010d;
        public static final int drawableTen=0x7f02010f;
        public static final int drawableEleven=0x7f020112;
        public static final int drawableTwelve=0x7f0201aa;
        public static final int drawableThirteen=0x7f0201ac;
    }
    public static final class ArrayRes{
        /**
         * arrayOne and arrayTwo are adjacent; arrayThree sits apart from them.
         */
        public static final int arrayOne=0x7f03000c;
        public static final int arrayTwo=0x7f03000d;
        public static final int arrayThree=0x7f030020;
    
    }
    public static final class StringRes{
        /**
         * The thirteen values fill every step from stringFour's, the lowest, to stringNine's, the
         * highest.
         */
        public static final int stringOne=0x7f0c0008;
        public static final int stringTwo=0x7f0c000f;
        public static final int stringThree=0x7f0c000e;
        public static final int stringFour=0x7f0c0006;
        public static final int stringFive=0x7f0c0009;
        public static final int stringSix=0x7f0c000c;
        public static final int stringSeven=0x7f0c000d;
        public static final int stringEight=0x7f0c0007;
        public static final int stringNine=0x7f0c0012;
        public static final int stringTen=0x7f0c0011;
        public static final int stringEleven=0x7f0c000b;
        public static final int stringTwelve=0x7f0c0010;
        public static final int stringThirteen=0x7f0c000a;
    }

    public static final class LayoutRes{
        /**
         * Two unbroken runs: layoutTen, layoutTwelve, layoutOne and layoutTwo in rising order,
         * then eight values from layoutEight's up to layoutEleven's.
         */
        public static final int layoutOne=0x7f0b0096;
        public static final int layoutTwo=0x7f0b0097;
        public static final int layoutThree=0x7f0b00cc;
        public static final int layoutFour=0x7f0b00cb;
        public static final int layoutFive=0x7f0b00c9;
        public static final int layoutSix=0x7f0b00ca;
        public static final int layoutSeven=0x7f0b00ce;
        public static final int layoutEight=0x7f0b00c8;
        public static final int layoutNine=0x7f0b00cd;
        public static final int layoutTen=0x7f0b0094;
        public static final int layoutEleven=0x7f0b00cf;
        public static final int layoutTwelve=0x7f0b0095;
    }
}
