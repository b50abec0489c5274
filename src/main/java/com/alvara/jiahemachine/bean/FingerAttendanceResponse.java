/*
 * Carries one FingerAttendanceBean as the data payload of the base response type.
 */
package com.alvara.jiahemachine.bean;

public class FingerAttendanceResponse extends BaseResponseBean {

  private FingerAttendanceBean data;

  public FingerAttendanceBean getData() {
    return data;
  }

  public void setData(FingerAttendanceBean data) {
    this.data = data;
  }
}
