package com.jaltabex.slidingmenu.bluetooth.le;

public class Test {

    public static void main(String[] args) {
        // Prints -2, because ~x equals -x-1 in two's complement.
        System.out.println(~1);

        System.out.println(getB4bit(0x8a,0));
        System.out.println(getB4bit(138,1));

        String txt1=  "";
        int a2 = getB4bit(130,0);
        int a3 = getB4bit(130,1);
        if(a2!=10){ txt1 += a2 ;}
        if(a3!=0
                ||a2==10
        ){txt1 += a3 ;  }
        if(a3!=10){
            txt1 += a3 ;
            if(a2!=10)txt1 = txt1 + a3 + a2;

        }
        txt1="" +txt1;
        System.out.println(txt1);
        System.out.println(txt1);
    }

    // Returns the 4-bit nibble of b at the given index (0 = low nibble)
    private static int getB4bit(int b, int index) {
        // For example, b=0x8a gives 10 for index 0 and 8 for index 1.
        return (int) ((b >> 4*index) & 0xf);
    }


}
