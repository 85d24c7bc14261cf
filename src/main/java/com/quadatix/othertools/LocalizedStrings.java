/*
 * Looks up UI text by key in a Persian or an English table, chosen by a language code copied from
 * PublicVals when the class loads. Both maps are created in the static block but filled only on
 * the first getString call, which then sets the loaded flag so later calls skip the refill. The
 * keys cover the face-framing prompts and the four step messages of the sending dialog.
 */
package com.quadatix.othertools;

import java.util.HashMap;

public final class LocalizedStrings
{
    /**
     * Key-to-text tables, one per language, holding the same set of keys.
     */
    private static HashMap<String, String> englishStrings;
    private static HashMap<String, String> persianStrings;
    /**
     * Read once at class initialization, so later changes to PublicVals.language have no effect
     * here.
     */
    private static int language = PublicVals.language;
    private static boolean loaded = false;

    static
    {
        LocalizedStrings.persianStrings = new HashMap<String, String>();
        LocalizedStrings.englishStrings = new HashMap<String, String>();
        
    }

    public static String getString(final String key) {
        // Each map is cleared before it is filled, and the flag is set only after both maps hold
        // every pair.
        if (!LocalizedStrings.loaded) {
            LocalizedStrings.persianStrings.clear();
            LocalizedStrings.persianStrings.put("KeyMessagestart", "لطفا چهره خود را طوری در بیضی قرار دهید که چهره شما کل قاب را بپوشاند");
            LocalizedStrings.persianStrings.put("KeyHoldsteady", "بسیار عالی. به همین صورت نگه دارید");
            LocalizedStrings.persianStrings.put("KeyMoveclose", "نزدیکتر شوید");
            LocalizedStrings.persianStrings.put("KeyMovefar", "دورتر شوید");
            LocalizedStrings.persianStrings.put("KeyGetinframe", "چهره خود را در بیضی قرار دهید");
            LocalizedStrings.persianStrings.put("KeyGazeError", "به دوربین نگاه کنید");
            LocalizedStrings.persianStrings.put("KeyPosError", "سر خود را مسقیم نگه دارید");
            LocalizedStrings.persianStrings.put("KeyStart", "شروع");

            LocalizedStrings.persianStrings.put("KeySendDLG_Recording", "در حال ضبط...");
            LocalizedStrings.persianStrings.put("KeySendDLG_Encodeing", "کد کردن اطلاعات...");
            LocalizedStrings.persianStrings.put("KeySendDLG_Sending", "ارسال اطلاعات...");
            LocalizedStrings.persianStrings.put("KeySendDLG_GetResunt", "دریافت نتیجه...");
            LocalizedStrings.englishStrings.clear();
            LocalizedStrings.englishStrings.put("KeyMessagestart", "Please frame your face in the oval and when you're ready, click start");
            LocalizedStrings.englishStrings.put("KeyHoldsteady", "Hold steady");
            LocalizedStrings.englishStrings.put("KeyMoveclose", "Move closer");
            LocalizedStrings.englishStrings.put("KeyMovefar", "Move far");
            LocalizedStrings.englishStrings.put("KeyGetinframe", "Frame your face");
            LocalizedStrings.englishStrings.put("KeyGazeError", "Look at the camera");
            LocalizedStrings.englishStrings.put("KeyPosError", "Hold your head straight");
            LocalizedStrings.englishStrings.put("KeyStart", "Start");
            LocalizedStrings.englishStrings.put("KeySendDLG_Recording", "Recording...");
            LocalizedStrings.englishStrings.put("KeySendDLG_Encodeing", "Encrypting data...");
            LocalizedStrings.englishStrings.put("KeySendDLG_Sending", "Sending data...");
            LocalizedStrings.englishStrings.put("KeySendDLG_GetResunt", "Get Result...");
            LocalizedStrings.loaded = true;
        }
        HashMap<String, String> strings;
        // Code 1 selects Persian and 0 selects English; any other code falls back to English, so 2
        // also returns the English text.
        switch (LocalizedStrings.language) {
            case 1: {
                strings = LocalizedStrings.persianStrings;
                break;
            }
            case 0: {
                strings = LocalizedStrings.englishStrings;
                break;
            }
            default: {
                strings = LocalizedStrings.englishStrings;
                break;
            }
        }
        // Returns null for a key that is not in the chosen table, such as a misspelled one; the
        // step runnables pass the result straight to setText.
        return strings.get(key);
    }
}
