/*
 * Maps column type codes 0 to 12 to enum constants, and defines attribute bit masks and the
 * datetime and interval subtype codes. ColumnDataType derives its enum from its int code through
 * getDataType.
 */
package oracle.goldengate.datasource.meta;

public enum DataTypes {
   T_Invalid(0), T_Binary(1), T_Character(2), T_DateTime(3), T_FixedPoint(4), T_FloatingPoint(5), T_Integer(6), T_Interval(7), T_GUID(8), T_Period(9), T_Variant(10), T_UDT(11), T_XML(12);
   private int value;
   DataTypes(int val){
      value = val;
   }
   public int getValue(){
      return value;
   }
   /**
    * Any code outside 0 to 12, such as -1 or 13, returns T_Invalid instead of throwing.
    */
   public static DataTypes getDataType(int val) {
      switch ( val ){
         case 0:
          return T_Invalid;
         case 1:
         return T_Binary;
         case 2:
         return T_Character;
         case 3:
         return T_DateTime;
         case 4:
         return T_FixedPoint;
         case 5:
         return T_FloatingPoint;
         case 6:
         return T_Integer;
         case 7:
         return T_Interval;
         case 8:
         return T_GUID;
         case 9:
         return T_Period;
         case 10:
         return T_Variant;
         case 11:
         return T_UDT;
         case 12:
         return T_XML;
         default:
         return T_Invalid;
      }
   }

   public enum Attributes {
      /**
       * A_None through A_VarLength are single bits up to 0x800. A_DateTime_ masks bits 16 to 19
       * (0xF0000) and A_Interval_ masks bits 20 to 23 (0xF00000). The datetime constants are codes
       * within that field, not separate bits; for example, A_TimeAndFraction 0x60000 shares a bit
       * with A_DateTimeAndFraction 0x30000, so compare the masked field to a code rather than
       * testing single bits.
       */
      A_None(0x0), A_Auto(0x1), A_Boolean(0x2), A_Compressed(0x4), A_Computed(0x8), A_PersistedComputed(0x10), A_Encrypted(0x20), A_LOB(0x40), A_String(0x80), A_Unavailable(0x100), A_Unicode(0x200), A_Unsigned(0x400), A_VarLength(0x800), A_DateTime_(0xF << 16), A_Interval_(0xF
         << 20), A_DateTimeAndFraction(0x3 << 16), A_DateOnly(0x1 << 16), A_DateTimeFractionAndTimeZone(0x4 << 16), A_TimeAndFraction(0x6 << 16), A_TimeAndFractionAndTimeZone(0x7 << 16);

      int bitmask;

      private Attributes(int bitmask) {
         this.bitmask = bitmask;
      }
      public int getBitmask() {
         return bitmask;
      }
   }

   public enum DateTimeAttribute {
      /**
       * The numbers match the codes in the Attributes datetime field; for example,
       * D_TimeAndFraction is 6 and A_TimeAndFraction is 0x6 << 16.
       */
      D_Invalid(0), D_DateOnly(1), D_DateAndTime(2), D_DateTimeAndFraction(3), D_DateTimeFractionAndTimeZone(4), D_TimeOnly(5), D_TimeAndFraction(6), D_TimeFractionAndTimeZone(7);

      int value;

      DateTimeAttribute(int val) {
         value = val;
      }
      public int getValue() {
         return value;
      }
   };

   public enum IntervalAttribute {
      /**
       * No explicit values; ordinal() gives 0 for I_Invalid up to 13 for I_Second.
       */
      I_Invalid, I_Year, I_YearToMonth, I_Month, I_Day, I_DayToHour, I_DayToMinute, I_DayToSecond, I_Hour, I_HourToMinute, I_HourToSecond, I_Minute, I_MinuteToSecond, I_Second
   };
}
