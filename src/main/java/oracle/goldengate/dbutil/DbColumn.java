/*
 * Holds one column of a change record: its position, its name, and an optional before value and
 * after value. Each value has a flag recording whether it was supplied, so a value that was set to
 * null stays distinct from one that was never given.
 */
package oracle.goldengate.dbutil;

public class DbColumn {
  private int index;
  String name;
  String beforeValue = null;
  String value = null;
  boolean beforeValueSet = false;
  boolean valueSet = false;

  public DbColumn(int index, String name) {
    this.index = index;
    this.name = name;
  }

  /**
   * A nonzero hasValue or hasBeforeValue marks that value as supplied; zero leaves it unset even
   * if a string is passed.
   */
  public DbColumn(int index, String name, String value, String beforeValue,
                   int hasValue, int hasBeforeValue) {
    this.index = index;
    this.name = name;
    if(hasValue != 0) {
      setValue(value);
    }
    if(hasBeforeValue != 0) {
      setBeforeValue(beforeValue);
    }
  }

  public boolean isBeforeValueSet() {
    return beforeValueSet;
  }

  public boolean isValueSet() {
    return valueSet;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
    valueSet = true;
  }

  public String getBeforeValue() {
    return beforeValue;
  }

  public void setBeforeValue(String beforeValue) {
    this.beforeValue = beforeValue;
    beforeValueSet = true;
  }

  /**
   * Returns the after value whenever its flag is set, even if that value is null. It falls back to
   * the before value only when no after value was set.
   */
  public String getBeforeOrAfterValue() {
    if(valueSet) {
      return value;
    }
    else if(beforeValueSet) {
      return beforeValue;
    }
    else {
      return null;
    }
  }

  public int getIndex() {
    return index;
  }

  public void setIndex(int index) {
    this.index = index;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String toString() {
    String colRep = "DbColumn {";

    colRep = colRep + "Index: " + getIndex() + ",";
    colRep = colRep + "Name: " + getName() + ",";
    colRep = colRep + "Value: " + getValue() + ",";
    if(isBeforeValueSet()) {
      colRep = colRep + "Before: " + getBeforeValue() + ",";
    }
    colRep = colRep + "}";
    return colRep;
  }
}
