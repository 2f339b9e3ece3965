/*
 * Describes a tag with its name, description, creator, scope and a technical flag, and keeps
 * organizationId out of JSON. Alongside the Lombok constructors and builder, a name-only
 * constructor leaves technical false and every other field null.
 */
package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.ctt.tag.TagScope;

import java.util.Date;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

@Getter
@Setter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
public class Tag extends AbstractEntity {

    String name;
    String description;
    Date creationDate;
    String createdBy;
    boolean technical;
    TagScope tagScope;

    @JsonIgnore
    String organizationId;

    Boolean relatedToTaggingRule;

    public Tag(String name) {
        this.name = name;
    }
}
