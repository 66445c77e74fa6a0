/*
 * Exposes HTTP endpoints under "aspect-node" that read, add, bulk-import and remove members of a
 * dimension within a report role. Each handler passes its request parameters straight to
 * AspectNodeService and returns whatever the service returns. No state is kept here beyond the
 * injected service, so the handlers can be called in any order. Every parameter is bound by
 * @RequestParam with no default, so Spring rejects a request that lacks any of them before the
 * service is reached.
 */
package ru.ixravik.xbrl.converter.controller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import ru.ixravik.xbrl.converter.exception.IncompatibleCsvFilterFileEncodingException;
import ru.ixravik.xbrl.converter.exception.NotFoundException;
import ru.ixravik.xbrl.converter.exception.ReadFileException;
import ru.ixravik.xbrl.converter.exception.WrongFilepathException;
import ru.ixravik.xbrl.converter.model.tableLinkBase.DimensionDTO;
import ru.ixravik.xbrl.converter.service.AspectNodeService;

@RestController
@RequestMapping(value = "aspect-node")
public class AspectNodeController {

    private static final Logger log = LoggerFactory.getLogger(AspectNodeController.class);

    @Autowired private AspectNodeService aspectNodeService;

    @GetMapping(value = "members-for-dimension")
    public DimensionDTO getMembersForDimension(
            @RequestParam("dim") String dim,
            @RequestParam("reportRoleId") Long reportRoleId,
            @RequestParam("hash") String hash
    ) throws NotFoundException{
        // The DimensionDTO from the service is serialized into the response body, and a
        // NotFoundException it throws goes to Spring's error handling unchanged.
        return aspectNodeService.getMembersForNodeDimension(dim, reportRoleId, hash);
    }

    @PostMapping(value = "save-member")
    public void save(
            @RequestParam("reportRoleId") Long reportRoleId,
            @RequestParam("dimension") String dimension,
            @RequestParam("member") String member,
            @RequestParam("hash") String hash
    ) throws NotFoundException {
        // This endpoint always passes null as the fifth argument to saveMember.
        aspectNodeService.saveMember(reportRoleId, dimension, member, hash, null);
    }

    @PostMapping(value = "import-members")
    public void importMembers(
            @RequestParam("reportRoleId") Long reportRoleId,
            @RequestParam("dimension") String dimension,
            @RequestParam("filePath") String filePath,
            @RequestParam("hash") String hash,
            @RequestParam("rootAxisType") String rootAxisType
    ) throws ReadFileException, IncompatibleCsvFilterFileEncodingException, WrongFilepathException {
        // The service takes hash before filePath, which is the reverse of the request parameter
        // order, so keep the two in step when editing either signature.
        aspectNodeService.importMembers(reportRoleId, dimension, hash, filePath, rootAxisType);
    }

    @PostMapping("delete-member")
    public void delete(
            @RequestParam("reportRoleId") Long reportRoleId,
            @RequestParam("hash") String hash,
            @RequestParam("deleteChildren") Boolean deleteChildren
    ) throws NotFoundException {
        // deleteChildren is passed on as received, and the service decides whether descendants go
        // too.
        aspectNodeService.deleteMember(reportRoleId, hash, deleteChildren);
    }

}
