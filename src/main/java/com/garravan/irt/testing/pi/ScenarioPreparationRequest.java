/*
 * A serializable list of scenario update requests. The list starts empty rather than null, so
 * callers can add to it directly.
 */
package com.garravan.irt.testing.pi;

import com.garravan.irt.testing.ScenarioUpdateRequest;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * The scenario changes to make before recording starts, handed to the scenario preparation route.
 */
@Getter
@Setter
@ToString
public class ScenarioPreparationRequest implements Serializable {

    private List<ScenarioUpdateRequest> requests = new ArrayList<>();
}
