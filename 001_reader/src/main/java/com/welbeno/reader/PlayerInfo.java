package com.welbeno.reader;

/**
 * One record of a server reply: its [$TYPE] value and its [$ITEM01] to [$ITEM10] values, as
 * text.
 */
public class PlayerInfo {
   /**
    * Every field starts null, and its getter returns null until set. No setter validates or
    * converts, so a number is held as text.
    */
   String type = null;
   String item02 = null;
   String item04 = null;
   String item03 = null;
   String item05 = null;
   String item06 = null;
   String item07 = null;
   String item08 = null;
   String item01 = null;
   String item09 = null;
   String item10 = null;

   /** Gets item02. */
   public String getItem02() {
      return this.item02;
   }

   /** Gets item04. */
   public String getItem04() {
      return this.item04;
   }

   /** Gets item03. */
   public String getItem03() {
      return this.item03;
   }

   /** Gets item05. */
   public String getItem05() {
      return this.item05;
   }

   /** Gets item06. */
   public String getItem06() {
      return this.item06;
   }

   /** Gets item07. */
   public String getItem07() {
      return this.item07;
   }

   /** Gets item08. */
   public String getItem08() {
      return this.item08;
   }

   /** Gets item01. */
   public String getItem01() {
      return this.item01;
   }

   /** Gets item09. */
   public String getItem09() {
      return this.item09;
   }

   /** Gets item10. */
   public String getItem10() {
      return this.item10;
   }

   /** Gets type. */
   public String getType() {
      return this.type;
   }

   /** Sets item02. */
   public void setItem02(String item02) {
      this.item02 = item02;
   }

   /** Sets item04. */
   public void setItem04(String item04) {
      this.item04 = item04;
   }

   /** Sets item03. */
   public void setItem03(String item03) {
      this.item03 = item03;
   }

   /** Sets item05. */
   public void setItem05(String item05) {
      this.item05 = item05;
   }

   /** Sets item06. */
   public void setItem06(String item06) {
      this.item06 = item06;
   }

   /** Sets item07. */
   public void setItem07(String item07) {
      this.item07 = item07;
   }

   /** Sets item08. */
   public void setItem08(String item08) {
      this.item08 = item08;
   }

   /** Sets item01. */
   public void setItem01(String item01) {
      this.item01 = item01;
   }

   /** Sets item09. */
   public void setItem09(String item09) {
      this.item09 = item09;
   }

   /** Sets item10. */
   public void setItem10(String item10) {
      this.item10 = item10;
   }

   /**
    * Sets type.
    */
   public void setType(String type) {
      this.type = type;
   }
}
