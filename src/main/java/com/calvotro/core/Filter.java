/*
 * Immutable query description made through the nested Builder: conditions, separate find
 * conditions, group and sort fields, offset and limit, plus includeDeleted and findsViaUnion
 * flags. Callers chain Builder methods, which create each list on first use and append to it, then
 * call build(), whose constructor turns null lists into empty ones and wraps copies as
 * unmodifiable lists. Readers then query the filter through the has/get methods, which match field
 * names exactly with equals. IN clauses are rendered to a parenthesised string when the Builder
 * method is called, and an empty IN list becomes NULL_CONDITION instead.
 */
package com.calvotro.core;

import com.calvotro.core.internal.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Filtering object.
 */
public class Filter {

  /**
   * Initial capacity for lists the Builder creates on first append; the lists still grow as
   * needed.
   */
  private static final int DEFAULT_ARRAY_SIZE = 2;
  /**
   * Unlike the other fields this one is private and non-final; within this class it is set only by
   * the constructor and read through isFindsViaUnion().
   */
  private boolean findsViaUnion = false;

  /**
   * Null offset or limit means none was set; the Builder rejects negatives, so a non-null value is
   * 0 or more.
   */
  public final Integer offset;
  public final Integer limit;
  public final boolean includeDeleted;
  /**
   * None of the four lists is ever null after construction, and none can be modified through this
   * Filter.
   */
  public final List<Condition> conditions;
  public final List<Condition> finds;
  public final List<SortField> sortFields;
  public final List<String> groupFields;

  private Filter(
      List<Condition> conditions,
      List<Condition> finds,
      List<String> groupFields,
      List<SortField> sortFields,
      Integer offset,
      Integer limit,
      boolean includeDeleted,
      boolean findsViaUnion)
  {
    this.offset = offset;
    this.limit = limit;
    this.includeDeleted = includeDeleted;
    this.findsViaUnion = findsViaUnion;
    // Copied: build() passes the Builder's own lists, and later changes through the same Builder
    // must not reach this Filter.
    this.conditions = conditions == null ? Collections.<Condition> emptyList() : Collections.unmodifiableList(new ArrayList<Condition>(conditions));
    this.finds = finds == null ? Collections.<Condition> emptyList() : Collections.unmodifiableList(new ArrayList<Condition>(finds));
    this.sortFields = sortFields == null ? Collections.<SortField> emptyList() : Collections.unmodifiableList(new ArrayList<SortField>(sortFields));
    this.groupFields = groupFields == null ? Collections.<String> emptyList() : Collections.unmodifiableList(new ArrayList<String>(groupFields));
  }

  /**
   * Returns true if a condition with the specified field is found.
   * @param field the name of the field specified in the condition.
   * @return true if any condition is found on supplied field.
   */
  public boolean hasConditions(String field) {
    // Condition's constructor rejects a null field, so c.field is never null here and a null
    // argument just yields false.
    for (Condition c : conditions) {
      if (c.field.equals(field)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns true if a condition on any of the fields is present.
   * @param fields Any field names to check.
   * @return true if any condition is found on any of the supplied fields.
   */
  public boolean hasAnyCondition(String... fields) {
    // Stops at the first field that has a condition; with no arguments the result is false.
    boolean result = false;
    for (String field : fields) {
      if (hasConditions(field)) {
        result = true;
        break;
      }
    }
    return result;
  }

  /**
   * Same exact-name scan as hasConditions, over the find list instead.
   */
  public boolean hasFinds(String field) {
    for (Condition c : finds) {
      if (c.field.equals(field)) {
        return true;
      }
    }
    return false;
  }

  public boolean hasSortFields(String field) {
    for (SortField s : sortFields) {
      if (s.field.equals(field)) {
        return true;
      }
    }
    return false;
  }

  public boolean hasGroupFields(String field) {
    return this.groupFields.contains(field);
  }

  /**
   * A field counts if it appears anywhere: in a condition, a find, a sort field or a group field.
   * Example: a filter with only sortField("name") gives hasAnyFields("id", "name") == true.
   */
  public boolean hasAnyFields(String... fields) {
    boolean result = false;
    for (String field : fields) {
      if (hasConditions(field) || hasFinds(field) || hasSortFields(field) || hasGroupFields(field)) {
        result = true;
        break;
      }
    }
    return result;
  }
  
  /**
   * Returns any conditions with the specified field.
   * @param field The field to filter conditions by.
   * @return All conditions with the specified field.
   */
  public List<Condition> getConditions(String field) {
    // Builds a new list in the filter's order, sized for the case where every condition matches;
    // it is empty, not null, when nothing matches.
    List<Condition> matches = Lists.newArrayListWithCapacity(conditions.size());
    for (Condition c : conditions) {
      if (c.field.equals(field)) {
        matches.add(c);
      }
    }
    return matches;
  }


  /**
   * Returns first instance of condition found with the specified field or null.
   * @param field The field to filter a condition by.
   * @return The first condition which matches the specified field or null if not found.
   */
  public Condition getCondition(String field) {
    // Only the first match in append order is returned; use getConditions when a field may have
    // several, such as a range made from greater and less.
    for (Condition c : conditions) {
      if (c.field.equals(field)) {
        return c;
      }
    }
    return null;
  }

  public List<Condition> getFinds(String field) {
    List<Condition> matches = Lists.newArrayListWithCapacity(finds.size());
    for (Condition c : finds) {
      if (c.field.equals(field)) {
        matches.add(c);
      }
    }
    return matches;
  }

  public boolean isFindsViaUnion() { return findsViaUnion; }

  /**
   * These static helpers accept a null filter and treat it as empty: hasCondition(null, x) is
   * false and conditionsEmtpy(null) is true.
   */
  public static boolean sortFieldsEmpty(Filter f) {return f == null || f.sortFields.isEmpty(); }
  public static boolean conditionsEmtpy(Filter f) {return f == null || f.conditions.isEmpty();}
  public static boolean groupFieldsEmtpy(Filter f) {return f == null || f.groupFields.isEmpty();}
  public static boolean findsEmtpy(Filter f) {return f == null || f.finds.isEmpty(); }
  public static boolean hasCondition(Filter f, String cond) {return f!=null && f.hasConditions(cond); }
  
  /** Builder for filter. <b>Not thread safe.</b> */
  public static class Builder  {
    /**
     * Lists stay null until the first append, so the clear methods may find nothing to clear and
     * build() may pass null, which the Filter constructor turns into an empty list.
     */
    private Integer offset;
    private Integer limit;

    private boolean includeDeleted = false;
    private boolean findsViaUnion = false;

    private List<Condition> conditions;
    private List<Condition> finds;
    private List<String> groupFields;
    private List<SortField> sortFields;

    public Builder() { }

    /**
     * Copies each list into a new ArrayList because the source Filter's lists are unmodifiable and
     * appending to them would throw. A null filter leaves the builder in its default state.
     */
    public Builder(Filter f) {
      if (f != null) {
        this.offset = f.offset;
        this.limit = f.limit;
        this.conditions = new ArrayList<Condition>(f.conditions);
        this.finds = new ArrayList<Condition>(f.finds);
        this.groupFields = new ArrayList<String>(f.groupFields);
        this.sortFields = new ArrayList<SortField>(f.sortFields);
        this.includeDeleted = f.includeDeleted;
        this.findsViaUnion = f.findsViaUnion;
      }
    }

    public Builder includeDeleted(boolean b) {
      this.includeDeleted = b;
      return this;
    }

    public Builder findViaUnion(final boolean findsViaUnion) {
      this.findsViaUnion = findsViaUnion;
      return this;
    }

    /**
     * Sets the offset for the results to start in the result set.
     * @param offset the offset, or null; must not be negative.
     * @return The current builder.
     */
    public Builder offset(Integer offset) {
      // Zero is accepted; only negatives throw, with the value as the message, and null clears an
      // offset set earlier.
      if (offset != null && offset < 0) {
        throw new IllegalArgumentException(Integer.toString(offset));
      }
      this.offset = offset;
      return this;
    }

    /**
     * Same rule as offset: null unsets, 0 is kept, a negative value throws.
     */
    public Builder limit(Integer limit) {
      if (limit != null && limit < 0) {
        throw new IllegalArgumentException(Integer.toString(limit));
      }
      this.limit = limit;
      return this;
    }

    /**
     * Appends a condition.
     */
    public Builder condition(Condition c) {
      // Appended in call order, and that order carries into the built Filter's conditions list.
      if (conditions == null) {
        conditions = Lists.newArrayListWithCapacity(DEFAULT_ARRAY_SIZE);
      }
      conditions.add(c);
      return this;
    }

    /**
     * Appends a find condition.
     */
    public Builder find(Condition c) {
      // Finds are kept apart from conditions; in this class only hasFinds, getFinds, hasAnyFields
      // and findsEmtpy read them.
      if (finds == null) {
        finds = Lists.newArrayListWithCapacity(DEFAULT_ARRAY_SIZE);
      }
      finds.add(c);
      return this;
    }

    /*
     * Append conditions
     */
    public Builder equals(String field, Object value) {
      if (conditions == null) {
        conditions = Lists.newArrayListWithCapacity(DEFAULT_ARRAY_SIZE);
      }
      // EQUALS requires a value, so the Condition constructor throws here if value is null; use
      // isNull to test for null.
      conditions.add(new Condition(field, Condition.Comparator.EQUALS, value));
      return this;
    }

    public Builder equalsOrNull(String field, Object value) {
      if (conditions == null) {
        conditions = Lists.newArrayListWithCapacity(DEFAULT_ARRAY_SIZE);
      }
      // EQUALS_OR_NULL also requires a non-null value, which Condition's constructor checks.
      conditions.add(new Condition(field, Condition.Comparator.EQUALS_OR_NULL, value));
      return this;
    }

    /**
     * Varargs strings go through inStrings, so each is quoted: in("code", "A", "B") ends as an IN
     * condition with value "('A','B')".
     */
    public Builder in(String field, String... values) {
      return inStrings(field, Arrays.asList(values));
    }

    // Quotes each value, doubling embedded single quotes
    private static final Lists.Transformer<String, String> QUOTE_STRINGS = new Lists.Transformer<String, String>() {
      public String transform(String value) {
        // Example: it's becomes 'it''s'.
        return "'" + (value == null ? null : value.replace("'", "''")) + "'";
      }
    };

    public Builder inStrings(String field, Iterable<String> values) {
      return in(field, Lists.transform(values, QUOTE_STRINGS));
    }

    /**
     * Unlike inStrings, values are neither quoted nor joined into text: the IN_SAFE condition
     * holds them as a list, and an empty iterable adds NULL_CONDITION just as in() does.
     */
    public Builder inStringsSafe(String field, Iterable<String> values) {
      Iterator<?> itr = values.iterator();
      if (conditions == null) {
        conditions = Lists.newArrayListWithCapacity(DEFAULT_ARRAY_SIZE);
      }
      if (itr.hasNext()) {
        conditions.add(new Condition(field, Condition.Comparator.IN_SAFE, Lists.newArrayList(values)));
      } else {
        conditions.add(Condition.NULL_CONDITION);
      }
      return this;
    }

    /**
     * Long values are not quoted: in("id", 5L, 6L, 7L) yields an IN condition with value
     * "(5,6,7)".
     */
    public Builder in(String field, Long... values) {
      return inLongs(field, Arrays.asList(values));
    }

    public Builder inLongs(String field, Iterable<Long> values) {
      return in(field, values);
    }

    /**
     * Renders values with toString, comma-separated inside parentheses, and stores that text as
     * the condition value. Trace for [5, 6]: "(", then "5", a next exists so ",", then "6", none
     * left so break, then ")", giving "(5,6)".
     */
    private Builder in(String field, Iterable<?> values) {
      Iterator<?> itr = values.iterator();
      if (conditions == null) {
        conditions = Lists.newArrayListWithCapacity(DEFAULT_ARRAY_SIZE);
      }
      // An empty iterable skips the loop, whose next() needs at least one element; the else branch
      // appends the shared NULL_CONDITION, which is field "0" NOT_EQUALS 0.
      if (itr.hasNext()) {
        StringBuilder inClauseBuilder = new StringBuilder();
        inClauseBuilder.append("(");
        while(true) {
          inClauseBuilder.append(itr.next().toString());
          if (itr.hasNext()) {
            inClauseBuilder.append(",");
          } else {
            break;
          }
        }
        inClauseBuilder.append(")");
        String inClause = inClauseBuilder.toString();
        conditions.add(new Condition(field, Condition.Comparator.IN, inClause));
      } else {
        // Edge case: empty list. Cant execute [field IN ()]
        // Add always false condition instead
        conditions.add(Condition.NULL_CONDITION);
      }
      return this;
    }

    public Builder isNull(String field) {
      if (conditions == null) {
        conditions = Lists.newArrayListWithCapacity(DEFAULT_ARRAY_SIZE);
      }
      // NULL needs no value, so the null here passes the Condition constructor's check; notNull
      // below works the same way.
      conditions.add(new Condition(field, Condition.Comparator.NULL, null));
      return this;
    }

    public Builder notNull(String field) {
      if (conditions == null) {
        conditions = Lists.newArrayListWithCapacity(DEFAULT_ARRAY_SIZE);
      }
      conditions.add(new Condition(field, Condition.Comparator.NOT_NULL, null));
      return this;
    }

    public Builder notEquals(String field, Object value) {
      if (conditions == null) {
        conditions = Lists.newArrayListWithCapacity(DEFAULT_ARRAY_SIZE);
      }
      conditions.add(new Condition(field, Condition.Comparator.NOT_EQUALS, value));
      return this;
    }

    public Builder less(String field, Object value) {
      if (conditions == null) {
        conditions = Lists.newArrayListWithCapacity(DEFAULT_ARRAY_SIZE);
      }
      conditions.add(new Condition(field, Condition.Comparator.LESS, value));
      return this;
    }

    public Builder lessEquals(String field, Object value) {
      if (conditions == null) {
        conditions = Lists.newArrayListWithCapacity(DEFAULT_ARRAY_SIZE);
      }
      conditions.add(new Condition(field, Condition.Comparator.LESS_OR_EQUALS, value));
      return this;
    }

    public Builder greater(String field, Object value) {
      if (conditions == null) {
        conditions = Lists.newArrayListWithCapacity(DEFAULT_ARRAY_SIZE);
      }
      conditions.add(new Condition(field, Condition.Comparator.GREATER, value));
      return this;
    }

    public Builder greaterEquals(String field, Object value) {
      if (conditions == null) {
        conditions = Lists.newArrayListWithCapacity(DEFAULT_ARRAY_SIZE);
      }
      conditions.add(new Condition(field, Condition.Comparator.GREATER_OR_EQUALS, value));
      return this;
    }

    public Builder like(String field, Object value) {
      if (conditions == null) {
        conditions = Lists.newArrayListWithCapacity(DEFAULT_ARRAY_SIZE);
      }
      conditions.add(new Condition(field, Condition.Comparator.LIKE, value));
      return this;
    }
    /*
     * Append Conditions
     */
    public Builder conditions(Condition... conditions) {
      // Pre-sizes the list only when none exists yet, then appends one by one through condition();
      // a null array is ignored.
      if (conditions != null) {
        if (this.conditions == null) {
          this.conditions = Lists.newArrayListWithCapacity(conditions.length);
        }
        for (Condition c : conditions) {
          condition(c);
        }
      }
      return this;
    }

    /**
     * Same as the array form; a null collection leaves the builder unchanged.
     */
    public Builder conditions(Collection<Condition> conditions) {
      if (conditions != null) {
        if (this.conditions == null) {
          this.conditions = Lists.newArrayListWithCapacity(conditions.size());
        }
        for (Condition c : conditions) {
          condition(c);
        }
      }
      return this;
    }

    /**
     * Clear existing conditions.
     */
    public Builder clearConditions() {
      // Clears in place, dropping conditions appended earlier; filters already built keep theirs,
      // since the Filter constructor copied the list.
      if (this.conditions != null) {
        this.conditions.clear();
      }
      return this;
    }

    /**
     * Appends a find conditions.
     */
    public Builder finds(Condition... finds) {
      // A null array is ignored; otherwise each element is appended through find().
      if (finds != null) {
        if (this.finds == null) {
          this.finds = Lists.newArrayListWithCapacity(finds.length);
        }
        for (Condition c : finds) {
          find(c);
        }
      }
      return this;
    }

    /**
     * Appends a find conditions.
     */
    public Builder finds(Collection<Condition> finds) {
      if (finds != null) {
        if (this.finds == null) {
          this.finds = Lists.newArrayListWithCapacity(finds.size());
        }
        for (Condition c : finds) {
          find(c);
        }
      }
      return this;
    }

    /**
     * Clear existing finds.
     */
    public Builder clearFinds() {
      if (this.finds != null) {
        this.finds.clear();
      }
      return this;
    }

    /** Append groupby fields. */
    public Builder groupField(String fieldName) {
      // Duplicates are kept: calling groupField("a") twice lists "a" twice.
      if (groupFields == null) {
        groupFields = Lists.newArrayListWithCapacity(DEFAULT_ARRAY_SIZE);
      }
      groupFields.add(fieldName);
      return this;
    }

    /** Append groupby fields. */
    public Builder groupFields(String... fields) {
      if (fields != null) {
        if (groupFields == null) {
          groupFields = Lists.newArrayListWithCapacity(fields.length);
        }
        for (String f : fields) {
          groupField(f);
        }
      }
      return this;
    }

    /** Append groupby fields. */
    public Builder groupFields(Collection<String> fields) {
      if (fields != null) {
        if (groupFields == null) {
          groupFields = Lists.newArrayListWithCapacity(fields.size());
        }
        for (String f : fields) {
          groupField(f);
        }
      }
      return this;
    }

    /**
     * Clear existing group fields.
     */
    public Builder clearGroupFields() {
      if (this.groupFields != null) {
        this.groupFields.clear();
      }
      return this;
    }

    /** Replace SQL GROUP BY fields. */
    public Builder groupBy(String... fields) {
      // Replaces instead of appending: groupBy("a") after groupFields("b") leaves only "a", and a
      // null array just clears.
      clearGroupFields();
      groupFields(fields);
      return this;
    }

    /*
     * Sort Fields
     */
    /** Append a sort field. */
    public Builder sortField(SortField f) {
      // Sort fields keep call order, so the first one appended comes first in the built Filter's
      // list.
      if (sortFields == null) {
        sortFields = Lists.newArrayListWithCapacity(DEFAULT_ARRAY_SIZE);
      }
      sortFields.add(f);
      return this;
    }

    /** Append a sort field. */
    public Builder sortField(String fieldName) {
      // Uses SortField's one-argument constructor; sortFieldDescending below passes
      // SortField.Order.DESC explicitly.
      if (sortFields == null) {
        sortFields = Lists.newArrayListWithCapacity(DEFAULT_ARRAY_SIZE);
      }
      sortFields.add(new SortField(fieldName));
      return this;
    }
    public Builder sortFieldDescending(String fieldName) {
      if (sortFields == null) {
        sortFields = Lists.newArrayListWithCapacity(DEFAULT_ARRAY_SIZE);
      }
      sortFields.add(new SortField(fieldName, SortField.Order.DESC));
      return this;
    }

    /** Append sort fields. */
    public Builder sortFields(SortField... fields) {
      if (fields != null) {
        if (sortFields == null) {
          sortFields = Lists.newArrayListWithCapacity(fields.length);
        }
        for (SortField f : fields) {
          sortField(f);
        }
      }
      return this;
    }

    /** Append sort fields. */
    public Builder sortFields(Collection<SortField> fields) {
      if (fields != null) {
        if (sortFields == null) {
          sortFields = Lists.newArrayListWithCapacity(fields.size());
        }
        for (SortField f : fields) {
          sortField(f);
        }
      }
      return this;
    }

    /**
     * Clear existing sort fields.
     */
    public Builder clearSortFields() {
      if (this.sortFields != null) {
        this.sortFields.clear();
      }
      return this;
    }

    /**
     * Can be called more than once: with one condition, build(), then condition(c) and build()
     * again, gives filters with 1 and 2 conditions, because each build copies the lists at that
     * moment.
     */
    public Filter build() {
      return new Filter(this.conditions, this.finds, this.groupFields, this.sortFields, this.offset, this.limit, includeDeleted, findsViaUnion);
    }
  }
}
