/*
 * Spring service that saves reference linkbase records to a repository and reads them back, either
 * all of them or only those whose linkrole matches a given role id.
 */
package ru.ixravik.xbrl.core.service.reference_linkbase;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.ixravik.xbrl.core.model.reference_linkbase.ReferenceLinkbase;
import ru.ixravik.xbrl.core.repository.ReferenceLinkbaseRepository;
import ru.ixravik.xbrl.core.xbrl.import_export.reference_linkbase.ReferenceLinkbaseXmlParser;

@Service
public class ReferenceLinkbaseService {

    private static final Logger log = LoggerFactory.getLogger(ReferenceLinkbaseService.class);

    @Autowired
    private ReferenceLinkbaseRepository referenceLinkbaseRepository;

    public void save(ReferenceLinkbase referenceLinkbase){
        referenceLinkbaseRepository.save(referenceLinkbase);
    }

    public List<ReferenceLinkbase> list(){
        return referenceLinkbaseRepository.findAll();
    }

    public void parseReferenceLinkbase(String fileName){
        // A new parser is made on each call, and every record it passes to the callback is saved
        // through save as soon as the parser passes it over.
        new ReferenceLinkbaseXmlParser().parse(fileName, this::save);
    }

    public List<ReferenceLinkbase> findByRole(String roleSystemId){
        return referenceLinkbaseRepository.findAllByLinkrole(roleSystemId);
    }
}
