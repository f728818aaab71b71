/*
 * Integer ids for the four supported brands. mCompany starts at the first, 0.
 */
package com.jaltabex.slidingmenu.demo;

public class CompanySelect {
    public static final int COMPANY_MASTECH = 0;
    public static final int COMPANY_DAWSON = 1;
    public static final int COMPANY_STNREN = 2;
    public static final int COMPANY_THD = 3;

    public int mCompany = COMPANY_MASTECH;



    public CompanySelect() {

    }

}
