/*
 * Scratch entry point that prints nibble values. 130 is 0x82, so low is 2 and high is 8. Traced
 * through the branches, txt becomes "2", then "28", then "288", then "28882", and it is printed
 * twice.
 */
package com.jaltabex.slidingmenu.bluetooth.le;

public class Test {

    public static void main(String[] args) {
        System.out.println(~1);

        System.out.println(getB4bit(0x8a,0));
        System.out.println(getB4bit(138,1));

        String txt=  "";
        int low = getB4bit(130,0);
        int high = getB4bit(130,1);
        if(low!=10){ txt += low ;}
        if(high!=0
                ||low==10
        ){txt += high ;  }
        if(high!=10){
            txt += high ;
            if(low!=10)txt = txt + high + low;

        }
        System.out.println(txt);
        System.out.println(txt);
    }

    // Returns the 4-bit nibble of b at the given index (0 = low nibble)
    private static int getB4bit(int b, int index) {
        return ((b >> 4*index) & 0xf);
    }


}
