/*
 * Static, so one value serves every WebServiceEngine call in the process until something reassigns
 * it.
 */
package ir.cydaro.partakcustomerTCI.ws.rest;

/**
 * Holds the token that the web service hands out at login; every later call sends it as auth.
 */
public class Pofak {
    public static String lina = "";
}
