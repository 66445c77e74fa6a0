/*
 * Serves index.html for the root path and forwards /pped-options to the root, so both addresses
 * load the same page.
 */
package ru.ixravik.delta.pped.controller;

import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;

@Controller
public class StartPageController {

    @GetMapping("/")
    public String startPage(Model model) {
        return "index.html";
    }

    @GetMapping("/pped-options")
    public String optionsPage() {
        return "forward:/";
    }
}
