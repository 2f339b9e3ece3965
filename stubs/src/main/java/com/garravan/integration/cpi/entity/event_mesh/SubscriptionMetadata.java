// Stands in for the maker's client library (com.garravan.integration): a topic subscription of an Event Mesh queue.
package com.garravan.integration.cpi.entity.event_mesh;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode
@ToString
public class SubscriptionMetadata implements Serializable {
    private String queueName;
    private String topicPattern;
}
