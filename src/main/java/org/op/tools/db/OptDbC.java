/*
 * Names of the option tables and their columns, grouped by a shared prefix per table. Each table
 * pairs an integer id column with a text value column, and OptionsStore builds its SQL from these
 * names.
 */
package org.op.tools.db;

/**
 * Table and column names of the option stores.
 */
public class OptDbC {
    public static String T_APPOPTIONS_AO = "OP_APPOPTIONS";
    public static String C_AO_ID = "AO_ID";
    public static String C_AO_VALUE = "AO_VALUE";

    public static String T_UIOPTIONS_UO = "OP_UIOPTIONS";
    public static String C_UO_ID = "UO_ID";
    public static String C_UO_VALUE = "UO_VALUE";

    public static String T_MISCDATA_MD = "OP_MISCDATA";
    public static String C_MD_ID = "MD_ID";
    public static String C_MD_VALUE = "MD_VALUE";

    public static String T_DEFAULTEXPORTSETTINGS_DES = "OP_DEFAULTEXPORTSETTINGS";
    public static String C_DES_ID = "DES_ID";
    public static String C_DES_VALUE = "DES_VALUE";
}
