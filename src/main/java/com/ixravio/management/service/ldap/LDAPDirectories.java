/*
 * String codes naming directory server types, with an empty string meaning an unknown type.
 */
package com.ixravio.management.service.ldap;

public interface LDAPDirectories {
    String TYPE_UNKNOWN = "";
    String TYPE_ADAM = "ADAM";
    String TYPE_OID = "OID";
    String TYPE_OpenDS = "ODS";
}
