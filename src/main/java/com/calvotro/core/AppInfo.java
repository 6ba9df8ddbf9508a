/*
 * Mutable data record with public fields for identity, status, read/write permission flags per
 * data area, icons, developer, legal and support details, and pricing plans. Every flag is a boxed
 * Boolean, so each can be null as well as true or false. The no-arg constructor leaves every field
 * null except the two plan lists. The copy constructor assigns field by field and is the base that
 * AndroidAppInfo's copy constructor calls before adding its own fields.
 */
package com.calvotro.core;

import com.calvotro.core.api.pricing.AppMetered;
import com.calvotro.core.api.pricing.AppSubscription;

import java.util.ArrayList;
import java.util.List;

/**
 * App Information
 *
 */
public class AppInfo {
  public String uuid;
  public String name;
  public String activationUrl;
  public String siteUrl;
  public String description;

  public Integer sortOrder;
  public Long installCount;
  public Boolean systemApp;
  public Boolean approved;
  public Boolean approvalRequested;
  public Boolean published;

  /**
   * Read/write pairs per data area; null means unset rather than false, so code that tests these
   * must check for null before unboxing or it throws NullPointerException.
   */
  public Boolean permissionMerchantRead;
  public Boolean permissionMerchantWrite;
  public Boolean permissionCustomersRead;
  public Boolean permissionCustomersWrite;
  public Boolean permissionInventoryRead;
  public Boolean permissionInventoryWrite;
  public Boolean permissionOrdersRead;
  public Boolean permissionOrdersWrite;
  public Boolean permissionPaymentsRead;
  public Boolean permissionPaymentsWrite;
  public Boolean permissionEmployeesRead;
  public Boolean permissionEmployeesWrite;
  public Boolean hidden;

  public String filenameIcon;
  public String filenameIconSmall;
  public String filenameIconLarge;

  public String developerName;
  public String developerUuid;

  public String privacyPolicy;
  public String eula;

  public String supportPhone;
  public String supportEmail;
  public String supportUrl;

  public Boolean paidAppHasTrial;
  public Boolean paidAppFreeEligible;

  public String appSubscriptionId;

  /**
   * Start as empty lists so a new instance can be appended to without a null check; the copy
   * constructor replaces them with the source's lists.
   */
  public List<AppSubscription> appSubscriptions = new ArrayList<AppSubscription>();
  public List<AppMetered> appMetereds = new ArrayList<AppMetered>();

  public AppInfo() {}
  public AppInfo(AppInfo info) {
    this.uuid = info.uuid;
    this.name = info.name;
    this.activationUrl = info.activationUrl;
    this.siteUrl = info.siteUrl;
    this.description = info.description;

    this.sortOrder = info.sortOrder;
    this.installCount = info.installCount;
    this.systemApp = info.systemApp;
    this.approved = info.approved;
    this.approvalRequested = info.approvalRequested;
    this.published = info.published;

    this.permissionMerchantRead = info.permissionMerchantRead;
    this.permissionMerchantWrite = info.permissionMerchantWrite;
    this.permissionCustomersRead = info.permissionCustomersRead;
    this.permissionCustomersWrite = info.permissionCustomersWrite;
    this.permissionInventoryRead = info.permissionInventoryRead;
    this.permissionInventoryWrite = info.permissionInventoryWrite;
    this.permissionOrdersRead = info.permissionOrdersRead;
    this.permissionOrdersWrite = info.permissionOrdersWrite;
    this.permissionPaymentsRead = info.permissionPaymentsRead;
    this.permissionPaymentsWrite = info.permissionPaymentsWrite;
    this.permissionEmployeesRead = info.permissionEmployeesRead;
    this.permissionEmployeesWrite = info.permissionEmployeesWrite;

    this.filenameIcon = info.filenameIcon;
    this.filenameIconSmall = info.filenameIconSmall;
    this.filenameIconLarge = info.filenameIconLarge;

    this.developerName = info.developerName;
    this.developerUuid = info.developerUuid;

    this.privacyPolicy = info.privacyPolicy;
    this.eula = info.eula;

    this.supportPhone = info.supportPhone;
    this.supportEmail = info.supportEmail;
    this.supportUrl = info.supportUrl;

    this.paidAppHasTrial = info.paidAppHasTrial;
    this.paidAppFreeEligible = info.paidAppFreeEligible;

    this.appSubscriptionId = info.appSubscriptionId;

    // Assigned by reference, so the copy and the source share the same subscription and metered
    // lists.
    this.appSubscriptions = info.appSubscriptions;
    this.appMetereds = info.appMetereds;
  }
}
