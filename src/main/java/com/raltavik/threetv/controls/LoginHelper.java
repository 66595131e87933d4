/*
 * Checks a PIN by running CheckPasswordXMLHandler on the input; returns true only when its first
 * result equals "Y" in any case, and false on no results or any exception.
 */
package com.raltavik.threetv.controls;

import com.raltavik.threetv.xmlhandlers.CheckPasswordXMLHandler;

public class LoginHelper {
    public static boolean verifyPIN(String pinInput){
        try {
            CheckPasswordXMLHandler checkPinHandler = new CheckPasswordXMLHandler(pinInput);
            checkPinHandler.update();
            
            if (checkPinHandler.checkPinResults.size() > 0 && checkPinHandler.checkPinResults.get(0).result.toUpperCase().equals("Y")) {
                return true;
            }else {
                return false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }
}
