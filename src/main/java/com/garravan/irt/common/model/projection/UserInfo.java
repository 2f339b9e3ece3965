/*
 * Serializable email-and-name value; Lombok equality compares both fields, so one email with two
 * different names gives two distinct entries.
 */
package com.garravan.irt.common.model.projection;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Email and display name of a user.
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
public class UserInfo implements Serializable {

    private String email;
    private String name;
}
