/*
 * Response body holding a list of employees, which is null when unset.
 */
package com.calvotro.common.message;

import java.util.List;

public class EmployeesResponse {
  public List<Employee> employees;

}
