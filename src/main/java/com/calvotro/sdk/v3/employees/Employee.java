/*
 * Holds an employee's id, name, PIN and AccountRole in a GenericClient's JSON state, with setters
 * that return the Employee and the same Parcel and JSON creators as the other records.
 * EmployeeConnector.getEmployee returns one of these for the active employee.
 */
package com.calvotro.sdk.v3.employees;

import android.os.Parcel;
import android.os.Parcelable;

import com.calvotro.sdk.GenericClient;
import com.calvotro.sdk.GenericParcelable;
import com.calvotro.sdk.JSONifiable;
import com.calvotro.sdk.v3.JsonParcelHelper;
import com.calvotro.sdk.v3.Validator;

import org.json.JSONObject;

/**
 * A merchant's employee: name, login PIN and role.
 */
public class Employee extends GenericParcelable implements JSONifiable, Validator {

  private GenericClient<Employee> genClient = new GenericClient<Employee>(this);

  public Employee() {
    super();
  }

  public Employee(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  public String getId() {
    return genClient.extractOther("id", String.class);
  }

  public Employee setId(String id) {
    return genClient.setOther(id, "id");
  }

  public String getName() {
    return genClient.extractOther("name", String.class);
  }

  public Employee setName(String name) {
    return genClient.setOther(name, "name");
  }

  /**
   * The PIN is kept as a String, so any leading zeros in it are preserved.
   */
  public String getPin() {
    return genClient.extractOther("pin", String.class);
  }

  public Employee setPin(String pin) {
    return genClient.setOther(pin, "pin");
  }

  /**
   * Read with extractEnum against AccountRole, whose constants run EMPLOYEE, MANAGER, ADMIN;
   * setRole stores the enum through setOther under the same role key.
   */
  public AccountRole getRole() {
    return genClient.extractEnum("role", AccountRole.class);
  }

  public Employee setRole(AccountRole role) {
    return genClient.setOther(role, "role");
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

  public static final Parcelable.Creator<Employee> CREATOR = new Parcelable.Creator<Employee>() {
    @Override
    public Employee createFromParcel(Parcel in) {
      // Parcel reads are sequential: the wrapped JSON first, then the bundle with this SDK's class
      // loader, then the change-log bundle; changing the order would misread the data.
      Employee instance = new Employee(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      instance.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      instance.genClient.setChangeLog(in.readBundle());
      return instance;
    }

    @Override
    public Employee[] newArray(int size) {
      return new Employee[size];
    }
  };

  public static final JSONifiable.Creator<Employee> JSON_CREATOR = new JSONifiable.Creator<Employee>() {
    @Override
    public Employee create(JSONObject jsonObject) {
      return new Employee(jsonObject);
    }
  };
}
