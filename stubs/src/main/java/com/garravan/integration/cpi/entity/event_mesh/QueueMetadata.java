// Stands in for the maker's client library (com.garravan.integration): an Event Mesh queue.
package com.garravan.integration.cpi.entity.event_mesh;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class QueueMetadata implements Serializable {
    private String name;
    private String accessType;
    private int messageCount;
}
