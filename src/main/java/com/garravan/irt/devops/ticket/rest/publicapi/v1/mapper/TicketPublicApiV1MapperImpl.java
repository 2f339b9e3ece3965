/*
 * Implements the v1 transport-result mapper by copying fields directly. toImportProcessResultV1
 * copies the stage and passes the process's result items to a list helper, which calls
 * toImportProcessResultV1Item for each element, so item conversion lives in one method. Every
 * method returns null for null input, and lists are rebuilt as new ArrayLists instead of being
 * shared.
 */
package com.garravan.irt.devops.ticket.rest.publicapi.v1.mapper;

import com.garravan.irt.devops.ticket.rest.publicapi.v1.dto.ImportProcessResultV1;
import com.garravan.irt.devops.ticket.rest.publicapi.v1.dto.StartTransportProcessResultV1;
import com.garravan.irt.devops.transport.creationprocess.dto.StartTransportsResult;
import com.garravan.irt.devops.transport.transportprocess.domain.ObjectTransportContext;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcess;

import java.util.ArrayList;
import java.util.List;

public class TicketPublicApiV1MapperImpl implements TicketPublicApiV1Mapper {

    @Override
    public StartTransportProcessResultV1 toStartTransportProcessResultV1(StartTransportsResult startTransportsResult) {
        if ( startTransportsResult == null ) {
            return null;
        }

        StartTransportProcessResultV1 startTransportProcessResultV1 = new StartTransportProcessResultV1();

        startTransportProcessResultV1.setStage( startTransportsResult.getStage() );
        // The created ids are copied into a new list. A null list leaves the field unset rather
        // than empty.
        List<String> list = startTransportsResult.getCreatedTransportIds();
        if ( list != null ) {
            startTransportProcessResultV1.setCreatedTransportIds( new ArrayList<String>( list ) );
        }

        return startTransportProcessResultV1;
    }

    @Override
    public ImportProcessResultV1 toImportProcessResultV1(TransportProcess importProcess) {
        if ( importProcess == null ) {
            return null;
        }

        ImportProcessResultV1 importProcessResultV1 = new ImportProcessResultV1();

        importProcessResultV1.setStage( importProcess.getStage() );
        // A null result-item list stays null, because the helper returns null for it.
        importProcessResultV1.setResultItems( objectTransportContextListToImportProcessResultItemList( importProcess.getResultItems() ) );

        return importProcessResultV1;
    }

    @Override
    public ImportProcessResultV1.ImportProcessResultItem toImportProcessResultV1Item(ObjectTransportContext objectTransportContext) {
        if ( objectTransportContext == null ) {
            return null;
        }

        ImportProcessResultV1.ImportProcessResultItem importProcessResultItem = new ImportProcessResultV1.ImportProcessResultItem();

        importProcessResultItem.setStatus( objectTransportContext.getStatus() );
        importProcessResultItem.setInfoMessage( objectTransportContext.getInfoMessage() );
        importProcessResultItem.setErrorMessage( objectTransportContext.getErrorMessage() );
        importProcessResultItem.setWarningMessage( objectTransportContext.getWarningMessage() );
        // These two lines carry out the expression mappings declared on the interface, reading the
        // source tracked object's name and type.
        importProcessResultItem.setSourceObjectName( objectTransportContext.getSourceTrackedObjectName() );
        importProcessResultItem.setObjectType( objectTransportContext.getSourceTrackedObjectType() );

        return importProcessResultItem;
    }

    /**
     * The output keeps the input's order and size. A null context element yields a null item at
     * the same position, since the item mapper returns null for null.
     */
    protected List<ImportProcessResultV1.ImportProcessResultItem> objectTransportContextListToImportProcessResultItemList(List<ObjectTransportContext> list) {
        if ( list == null ) {
            return null;
        }

        List<ImportProcessResultV1.ImportProcessResultItem> list1 = new ArrayList<ImportProcessResultV1.ImportProcessResultItem>( list.size() );
        for ( ObjectTransportContext objectTransportContext : list ) {
            list1.add( toImportProcessResultV1Item( objectTransportContext ) );
        }

        return list1;
    }
}
