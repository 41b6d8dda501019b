/*
 * Holds one history record as plain string fields, each with a getter and setter. Nothing is
 * validated or converted, so dates and times stay in whatever text form the caller stores.
 */
package com.dalretro.subclasses;

public class HistoryDetails {

  /**
   * Every field starts null until its setter is called, and the getters return values exactly as
   * stored, with no defaults.
   */
  private String bug_id;
  private String deviceid;
  private String post_time;
  private String fix_date;
  private String verify_date;
  private String id;
  private String message;
  private String record_time;

  public String getBug_id() {
    return bug_id;
  }

  public void setBug_id(String bug_id) {
    this.bug_id = bug_id;
  }

  public String getDeviceid() {
    return deviceid;
  }

  public void setDeviceid(String deviceid) {
    this.deviceid = deviceid;
  }

  public String getFix_date() {
    return fix_date;
  }

  public void setFix_date(String fix_date) {
    this.fix_date = fix_date;
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public String getPost_time() {
    return post_time;
  }

  public void setPost_time(String post_time) {
    this.post_time = post_time;
  }

  public String getRecord_time() {
    return record_time;
  }

  public void setRecord_time(String record_time) {
    this.record_time = record_time;
  }

  public String getVerify_date() {
    return verify_date;
  }

  public void setVerify_date(String verify_date) {
    this.verify_date = verify_date;
  }
}
