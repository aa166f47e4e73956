package com.welbeno.reader;

/**
 * Plain holder for string properties.
 */
public class PlayerInfo {
   /**
    * Every field starts null, and its getter returns null until set. No setter validates or
    * converts, so port is held as text, not as a number.
    */
   String name = null;
   String host = null;
   String account = null;
   String port = null;
   String password = null;
   String nickname = null;
   String avatar = null;
   String region = null;
   String server = null;
   String token = null;
   String version = null;

   /** Gets host. */
   public String getHost() {
      return this.host;
   }

   /** Gets account. */
   public String getAccount() {
      return this.account;
   }

   /** Gets port. */
   public String getPort() {
      return this.port;
   }

   /** Gets password. */
   public String getPassword() {
      return this.password;
   }

   /** Gets nickname. */
   public String getNickname() {
      return this.nickname;
   }

   /** Gets avatar. */
   public String getAvatar() {
      return this.avatar;
   }

   /** Gets region. */
   public String getRegion() {
      return this.region;
   }

   /** Gets server. */
   public String getServer() {
      return this.server;
   }

   /** Gets token. */
   public String getToken() {
      return this.token;
   }

   /** Gets version. */
   public String getVersion() {
      return this.version;
   }

   /** Gets name. */
   public String getName() {
      return this.name;
   }

   /** Sets host. */
   public void setHost(String host) {
      this.host = host;
   }

   /** Sets account. */
   public void setAccount(String account) {
      this.account = account;
   }

   /** Sets port. */
   public void setPort(String port) {
      this.port = port;
   }

   /** Sets password. */
   public void setPassword(String password) {
      this.password = password;
   }

   /** Sets nickname. */
   public void setNickname(String nickname) {
      this.nickname = nickname;
   }

   /** Sets avatar. */
   public void setAvatar(String avatar) {
      this.avatar = avatar;
   }

   /** Sets region. */
   public void setRegion(String region) {
      this.region = region;
   }

   /** Sets server. */
   public void setServer(String server) {
      this.server = server;
   }

   /** Sets token. */
   public void setToken(String token) {
      this.token = token;
   }

   /** Sets version. */
   public void setVersion(String version) {
      this.version = version;
   }

   /**
    * Sets name.
    */
   public void setName(String name) {
      this.name = name;
   }
}
