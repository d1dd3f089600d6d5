package com.solrodor.services.user;

/**
 * The user attributes a theme may hide (Theme.hiddenUserAttributeSet).
 */
public enum UserAttribute {
    GROUP, JOBTITLE, COMPANYNAME, COUNTRY
}
