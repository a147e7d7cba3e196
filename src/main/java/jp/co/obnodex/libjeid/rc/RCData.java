/*
 * Groups the decoded parts of one card record, one field per part. Each part is built elsewhere
 * and attached through a setter. The holder does no parsing or checking: every field is null until
 * its setter is called, a setter may replace a part or clear it with null, and the getters hand
 * back the same instances that were set.
 */
package jp.co.obnodex.libjeid.rc;

public class RCData {
  /**
   * The fields are independent: setting one part never touches another, so a card that was only
   * partly read leaves the unread parts null.
   */
  private RCAddress address;
  private RCCardEntries cardEntries;
  private RCCardType cardType;
  private RCCommonData commonData;
  private RCComprehensivePermission comprehensivePermission;
  private RCPhoto photo;
  private RCIndividualPermission individualPermission;
  private RCSignature signature;
  private RCUpdateStatus updateStatus;

  public RCAddress getAddress() {
    return this.address;
  }

  public RCCardEntries getCardEntries() {
    return this.cardEntries;
  }

  public RCCardType getCardType() {
    return this.cardType;
  }

  public RCCommonData getCommonData() {
    return this.commonData;
  }

  public RCComprehensivePermission getComprehensivePermission() {
    return this.comprehensivePermission;
  }

  public RCPhoto getPhoto() {
    return this.photo;
  }

  public RCIndividualPermission getIndividualPermission() {
    return this.individualPermission;
  }

  public RCSignature getSignature() {
    return this.signature;
  }

  public RCUpdateStatus getUpdateStatus() {
    return this.updateStatus;
  }

  public void setAddress(RCAddress address) {
    this.address = address;
  }

  public void setCardEntries(RCCardEntries rcCardEntries) {
    this.cardEntries = rcCardEntries;
  }

  public void setCardType(RCCardType cardType) {
    this.cardType = cardType;
  }

  public void setCommonData(RCCommonData commonData) {
    this.commonData = commonData;
  }

  public void setComprehensivePermission(
      RCComprehensivePermission comprehensivePermission) {
    this.comprehensivePermission = comprehensivePermission;
  }

  public void setPhoto(RCPhoto photo) {
    this.photo = photo;
  }

  public void setIndividualPermission(
      RCIndividualPermission individualPermission) {
    this.individualPermission = individualPermission;
  }

  public void setSignature(RCSignature signature) {
    this.signature = signature;
  }

  public void setUpdateStatus(RCUpdateStatus updateStatus) {
    this.updateStatus = updateStatus;
  }
}
