// Stands in for the maker's client library (com.garravan.integration): the content of a downloaded data store entry: its body and headers.
package com.garravan.integration.cpi.entity.data_store_entry;

import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLogRunStep;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class DataStoreEntryPayload {
    private byte[] body;
    private List<MessageProcessingLogRunStep.RunStepProperty> headers = new ArrayList<>();
}
