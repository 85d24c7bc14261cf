package com.quadatix.detect_liveface;

import com.quadatix.othertools.PublicVals;

/**
 * 活体检测结果回调接口
 */
public interface FaceResultCallback {
    /**
     * 处理活体检测结果
     * @param livenessResult 最终活体结果
     * @param detail 人脸检测详细结果
     */
    void onGetResult(PublicVals.enmliveness_Result livenessResult, PublicVals.enmFaceResult detail);
}
