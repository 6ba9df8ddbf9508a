/*
 * Holds a customer's id, first and last name, marketing consent and three nested lists in a
 * GenericClient's JSON state. The Address, PhoneNumber and EmailAddress lists are read back
 * through each type's JSON_CREATOR, which extractListRecord applies to build the entries, and are
 * written with setArrayRecord. A Customer crosses processes as a Parcel read by CREATOR and is
 * rebuilt from JSON by JSON_CREATOR.
 */
package com.calvotro.sdk.v3.customers;

import android.os.Parcel;
import android.os.Parcelable;

import com.calvotro.sdk.GenericClient;
import com.calvotro.sdk.GenericParcelable;
import com.calvotro.sdk.JSONifiable;
import com.calvotro.sdk.v3.JsonParcelHelper;
import com.calvotro.sdk.v3.Validator;

import org.json.JSONObject;

import java.util.List;

/**
 * A customer attached to an order.
 */
public class Customer extends GenericParcelable implements JSONifiable, Validator {

  private GenericClient<Customer> genClient = new GenericClient<Customer>(this);

  public Customer() {
    super();
  }

  public Customer(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  public String getId() {
    return genClient.extractOther("id", String.class);
  }

  public String getFirstName() {
    return genClient.extractOther("firstName", String.class);
  }

  public String getLastName() {
    return genClient.extractOther("lastName", String.class);
  }

  /**
   * Boxed Boolean read under the key marketingAllowed; isNotNullMarketingAllowed asks genClient
   * about the same key, so check it before unboxing into a boolean.
   */
  public Boolean getMarketingAllowed() {
    return genClient.extractOther("marketingAllowed", Boolean.class);
  }

  /**
   * The creator passed here decides the element type, so each key must stay paired with its
   * creator: addresses with Address, phoneNumbers with PhoneNumber, emailAddresses with
   * EmailAddress.
   */
  public List<Address> getAddresses() {
    return genClient.extractListRecord("addresses", Address.JSON_CREATOR);
  }

  public List<PhoneNumber> getPhoneNumbers() {
    return genClient.extractListRecord("phoneNumbers", PhoneNumber.JSON_CREATOR);
  }

  public List<EmailAddress> getEmailAddresses() {
    return genClient.extractListRecord("emailAddresses", EmailAddress.JSON_CREATOR);
  }

  public boolean isNotNullMarketingAllowed() {
    return genClient.isNotNull("marketingAllowed");
  }

  public Customer setId(String id) {
    return genClient.setOther(id, "id");
  }

  public Customer setFirstName(String firstName) {
    return genClient.setOther(firstName, "firstName");
  }

  public Customer setLastName(String lastName) {
    return genClient.setOther(lastName, "lastName");
  }

  public Customer setMarketingAllowed(Boolean marketingAllowed) {
    return genClient.setOther(marketingAllowed, "marketingAllowed");
  }

  /**
   * Written under the same keys the list getters read; renaming one side without the other makes
   * the getter read a different key.
   */
  public Customer setAddresses(List<Address> addresses) {
    return genClient.setArrayRecord(addresses, "addresses");
  }

  public Customer setPhoneNumbers(List<PhoneNumber> phoneNumbers) {
    return genClient.setArrayRecord(phoneNumbers, "phoneNumbers");
  }

  public Customer setEmailAddresses(List<EmailAddress> emailAddresses) {
    return genClient.setArrayRecord(emailAddresses, "emailAddresses");
  }

  @Override
  protected GenericClient getGenericClient() {
    return genClient;
  }

  @Override
  public JSONObject getJSONObject() {
    return genClient.getJSONObject();
  }

  @Override
  public void validate() {
  }

  public static final Parcelable.Creator<Customer> CREATOR = new Parcelable.Creator<Customer>() {
    @Override
    public Customer createFromParcel(Parcel in) {
      // Reads the wrapped JSON first, then the bundle with this SDK's class loader, then the
      // change-log bundle; this is the order they sit in the parcel, and swapping two would
      // misread it.
      Customer instance = new Customer(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      instance.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      instance.genClient.setChangeLog(in.readBundle());
      return instance;
    }

    @Override
    public Customer[] newArray(int size) {
      return new Customer[size];
    }
  };

  public static final JSONifiable.Creator<Customer> JSON_CREATOR = new JSONifiable.Creator<Customer>() {
    @Override
    public Customer create(JSONObject jsonObject) {
      return new Customer(jsonObject);
    }
  };
}
