package com.quadatix.gatasdk;

public interface Gata_EventListener {

    /**
     * Outcomes reported to the SDK caller through onResult; the FaceVerification values describe
     * the outcome of a face comparison.
     */
    enum enmResult {//Enum of API Result
        Success,//API Success
        Ignore,
        Fail,//API Fail
        Error,//API Error
        SendError,
        FaceNotFind,
        LivenessINITError,//Liveness init failed
        INTERNETError,//No internet connection
        VPNError,//VPN connection error
        PosError,
        GazeError,
        FaceNotInRect,
        TimeOut,// time out sdk
        FaceVerifyError,
        VoiceVerifyError,
        FaceVerification_FaceNotFound1,
        FaceVerification_FaceNotFound2,
        FaceVerification_VerifySuccess,
        FaceVerification_BelongSamePerson,
        FaceVerification_BelongDifferentPerson,
        FaceVerification_NotVERIFY
    }

    /**
     * Called with exactly one outcome from the list above.
     */
    void onResult(final Gata_EventListener.enmResult result);
}
