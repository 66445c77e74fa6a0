/*
 * Exposes REST endpoints under "attachment" to list, check, create, update and delete the
 * attachments of an XBRL package. Each handler passes its request parameters or path variables
 * straight to AttachmentService. Any work or validation happens there, and declared exceptions
 * propagate out of the handlers.
 */
package ru.ixravik.xbrl.converter.controller;

import java.io.IOException;
import java.util.List;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import ru.ixravik.xbrl.converter.exception.FileNameIsEmptyException;
import ru.ixravik.xbrl.converter.exception.FileNameIsNotUnique;
import ru.ixravik.xbrl.converter.exception.NotFoundException;
import ru.ixravik.xbrl.converter.model.Attachment;
import ru.ixravik.xbrl.converter.service.AttachmentService;

@Slf4j
@RestController
@RequestMapping("attachment")
@AllArgsConstructor
public class AttachmentController {
    private final AttachmentService attachmentService;

    @GetMapping
    public List<Attachment> getAttachments() throws NotFoundException {
        return attachmentService.getList();
    }

    @GetMapping("/checkFilePath")
    public Response checkAttachmentFilePath(@RequestParam("filePath") String filePath, @RequestParam("xbrlPackageId") Long xbrlPackageId) throws NotFoundException {
        return new Response(attachmentService.checkAttachmentFilePath(xbrlPackageId, filePath));
    }

    @PostMapping("/create")
    public ResponseEntity createAttachment(@RequestParam("xbrlPackageId") Long xbrlPackageId, @RequestParam("localPath") String localPath, @RequestParam("description") String description) throws NotFoundException, IOException, FileNameIsNotUnique, FileNameIsEmptyException{
        attachmentService.createAttachment(xbrlPackageId, localPath, description);
        // Responds 200 with an empty body, so the client learns nothing but success.
        return ResponseEntity.ok().build();
    }
    @PostMapping("/update")
    public ResponseEntity updateAttachment(@RequestParam("attachmentId") Long attachmentId, @RequestParam("xbrlPackageId") Long xbrlPackageId, @RequestParam("localPath") String localPath, @RequestParam("description") String description) throws NotFoundException, IOException, FileNameIsNotUnique, FileNameIsEmptyException{
        // The service takes the package id before the attachment id, which is the reverse of the
        // order of the request parameters.
        attachmentService.updateAttachment(xbrlPackageId, attachmentId, localPath, description);
        return ResponseEntity.ok().build();
    }

    /**
     * Both ids come from the path. The service receives the attachment id first.
     */
    @DeleteMapping("/{xbrlPackageId}/{attachmentId}")
    public ResponseEntity deleteAttachment(@PathVariable ("attachmentId") Long attachmentId, @PathVariable ("xbrlPackageId") Long xbrlPackageId) throws NotFoundException, IOException {
        attachmentService.deleteAttachment(attachmentId, xbrlPackageId);
        return ResponseEntity.ok().build();
    }
/**
 * Inner class of the controller. Its public getter is what exposes text in the serialized
 * response.
 */
class Response{
    private String text;

    Response(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}

}
