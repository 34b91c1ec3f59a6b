/*
 * Maps integer object-type codes to enum constants, each carrying its code and a display
 * description. getObjectType resolves a code through a fixed switch, returning UNDEFINED for 0 and
 * for any code outside 1 to 12.
 */
package oracle.goldengate.datasource;

/**
 * Trandlog Object List
 * 
 */
public enum ObjectType {

  UNDEFINED("UNDEFINED",0),
  TABLE("TABLE",1),
  SEQUENCE("SEQUENCE",2),
  VIEW("VIEW",3),
  INDEX("INDEX",4),
  TRIGGER("TRIGGER",5),
  /**
   * The description uses a space where the constant name uses an underscore, for example
   * "MATERIALIZED VIEW"; PUBLIC_SYNONYM does the same.
   */
  MATERIALIZED_VIEW("MATERIALIZED VIEW",6),
  FUNCTION("FUNCTION",7),
  PACKAGE("PACKAGE",8),
  PROCEDURE("PROCEDURE",9),
  SYNONYM("SYNONYM",10),
  PUBLIC_SYNONYM("PUBLIC SYNONYM",11),
  CLUSTER("CLUSTER",12);

  private int value;
  private String description;

  ObjectType(String description,int val){
    this.description=description;
    this.value=val;
  }

  public static ObjectType getObjectType(int val){
    switch(val) {
    case 1:
      return TABLE;
    case 2:
      return SEQUENCE;
    case 3:
      return VIEW;
    case 4:
      return INDEX;
    case 5:
      return TRIGGER;
    case 6:
      return MATERIALIZED_VIEW;
    case 7:
      return FUNCTION;
    case 8:
      return PACKAGE;
    case 9:
      return PROCEDURE;
    case 10:
      return SYNONYM;
    case 11:
      return PUBLIC_SYNONYM;
    case 12:
      return CLUSTER;
    default:
      return UNDEFINED;
    }
  }

  /**
   * @return the value
   */
  public int getValue() {
    return value;
  }

  /**
   * @param value the value to set
   */
  public void setValue(int value) {
    // This changes the single shared constant for every caller, but getObjectType keeps using its
    // fixed switch codes, so a changed value no longer round-trips.
    this.value = value;
  }

  /**
   * @return the description
   */
  public String getDescription() {
    return description;
  }

  /**
   * @param description the description to set
   */
  public void setDescription(String description) {
    this.description = description;
  }
}
