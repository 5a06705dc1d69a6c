/*
 * Serves the movie list page: both handlers read one page of movies from the repository and fill
 * the model for the movies_index view with the rows, paging values, two sort-direction flags and
 * four sort tokens. The GET handler always sorts by id ascending, while the POST handler takes a
 * token back in sortBy and, if its signature checks out, uses the Sort stored inside it.
 * convertToString builds each token as Base64 of a gzip-compressed serialized SortParameter, a
 * colon, and a hex signature over those compressed bytes, and the POST path undoes these steps in
 * reverse.
 */
package com.valraro.viewer.controllers;

import com.valraro.viewer.models.Movie;
import com.valraro.viewer.repositories.MovieRepository;
import com.valraro.viewer.security.DigitalSignature;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class MovieController {

    @Autowired
    private MovieRepository movieRepository;

    /**
     * Signs tokens in convertToString and checks them in the POST handler, so both depend on this
     * one bean's in-memory key pair.
     */
    @Autowired
    private DigitalSignature ds;

    Logger logger = LoggerFactory.getLogger(MovieController.class);



    @RequestMapping(value = "/movies", method = RequestMethod.GET)
    public String index(Model model, @RequestParam Optional<Integer> page, @RequestParam Optional<Integer> pageSize) {
        // Absent page and pageSize fall back to 0 and 100; PageRequest.of rejects a negative page
        // or a size below 1 with IllegalArgumentException.
        int psize = 100;
        int ppage = 0;

        Sort sortField = Sort.by(Sort.Direction.ASC, "id");

        if (pageSize.isPresent()) {
            psize = pageSize.get();
        }
        if (page.isPresent()) {
            ppage = page.get();
        }

        Page<Movie> pageData = movieRepository.findAll(PageRequest.of(ppage, psize, sortField));
        List<Movie> data = pageData.getContent();

        model.addAttribute("currentPage", ppage);
        model.addAttribute("size", psize);
        model.addAttribute("movies", data);

        // With the fixed id-ascending sort, isIdDesc ends false and there is no title order, so
        // isTitleDesc also stays false.
        boolean isIdDesc = false;
        if(sortField.getOrderFor("id") != null) {
            isIdDesc = sortField.getOrderFor("id").isDescending();
        }
        boolean isTitleDesc = false;
        logger.info("Value {}", sortField.getOrderFor("title"));
        if(sortField.getOrderFor("title") != null) {
            isTitleDesc = sortField.getOrderFor("title").isDescending();
        }

        model.addAttribute("isIdDesc", isIdDesc);
        model.addAttribute("isTitleDesc", isTitleDesc);

        // Each call wraps the Sort in a new SortParameter with fresh random bytes, so the same
        // Sort gives a different token on every render.
        model.addAttribute("idSortDesc", convertToString(Sort.by(Sort.Direction.DESC, "id")));
        model.addAttribute("idSortAsc", convertToString(Sort.by(Sort.Direction.ASC, "id")));

        model.addAttribute("titleSortAsc", convertToString(Sort.by(Sort.Direction.ASC, "title")));
        model.addAttribute("titleSortDesc", convertToString(Sort.by(Sort.Direction.DESC, "title")));


        return "movies_index";
    }



    /**
     * Same paging as the GET handler, but the sort comes from a posted token; any problem with the
     * token leaves the id-ascending default in place.
     */
    @RequestMapping(value = "/movies", method = RequestMethod.POST, consumes = "application/x-www-form-urlencoded")
    public String index(Model model, @RequestParam Optional<String> sortBy, @RequestParam Optional<Integer> page, @RequestParam Optional<Integer> pageSize) {
        int psize = 100;
        int ppage = 0;

        Sort sortField = Sort.by(Sort.Direction.ASC, "id");

        if (pageSize.isPresent()) {
            psize = pageSize.get();
        }
        if (page.isPresent()) {
            ppage = page.get();
        }

        if(sortBy.isPresent() && !sortBy.get().isEmpty()) {
            // Base64 and hex contain no colon, so a token from convertToString splits into exactly
            // two parts; the ":" fallback splits into zero parts and is skipped.
            String[] sortSignedPayload = sortBy.get().split(":");
            if(sortSignedPayload.length == 2) {
                try {
                    // The signature covers the decoded compressed bytes, the same bytes hexSign
                    // was given; malformed Base64 throws IllegalArgumentException, which is caught
                    // below.
                    byte[] sortPayload = Base64.getDecoder().decode(sortSignedPayload[0]);
                    String sortSignature = sortSignedPayload[1];
                    
                    // The bytes are decompressed and deserialized only after the signature
                    // matches; a mismatch keeps the default sort.
                    if(ds.hexVerify(sortPayload, sortSignature)) {
                        try(ObjectInputStream objInputStream = new ObjectInputStream(new GZIPInputStream( new ByteArrayInputStream(sortPayload)))) {
                            // The filter must be set before readObject; it admits SortParameter,
                            // Spring Data Sort classes, ArrayList, Object and Enum, and the
                            // trailing !* rejects every other class.
                            objInputStream.setObjectInputFilter(ObjectInputFilter.Config.createFilter("com.valraro.viewer.controllers.MovieController$SortParameter;org.springframework.data.domain.Sort*;java.util.ArrayList;java.lang.Object;java.lang.Enum;!*"));
                            // A stream holding anything but a SortParameter fails this cast with
                            // ClassCastException, so sortField changes only on success.
                            sortField = ((SortParameter) objInputStream.readObject()).sortBy;
                        }
                    }
                    
                } catch (ClassNotFoundException e) {
                    logger.error("Class not found", e);
                } catch (Exception e) {
                    logger.error(e.getClass().getSimpleName(), e);
                }
            }
        }

        Page<Movie> pageData = movieRepository.findAll(PageRequest.of(ppage, psize, sortField));
        List<Movie> data = pageData.getContent();

        model.addAttribute("currentPage", ppage);
        model.addAttribute("size", psize);
        model.addAttribute("movies", data);

        boolean isIdDesc = false;
        if(sortField.getOrderFor("id") != null) {
            isIdDesc = Objects.requireNonNull(sortField.getOrderFor("id")).isDescending();
        }
        boolean isTitleDesc = false;
        logger.info("Value {}", sortField.getOrderFor("title"));
        if(sortField.getOrderFor("title") != null) {
            isTitleDesc = Objects.requireNonNull(sortField.getOrderFor("title")).isDescending();
        }

        model.addAttribute("isIdDesc", isIdDesc);
        model.addAttribute("isTitleDesc", isTitleDesc);

        model.addAttribute("idSortDesc", convertToString(Sort.by(Sort.Direction.DESC, "id")));
        model.addAttribute("idSortAsc", convertToString(Sort.by(Sort.Direction.ASC, "id")));

        model.addAttribute("titleSortAsc", convertToString(Sort.by(Sort.Direction.ASC, "title")));
        model.addAttribute("titleSortDesc", convertToString(Sort.by(Sort.Direction.DESC, "title")));
        return "movies_index";
    }

    /**
     * Returns a bare colon if serialization or signing throws.
     */
    private String convertToString(Sort sort) {
        ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
        try (ObjectOutputStream outputStream = new ObjectOutputStream(new GZIPOutputStream(byteOutputStream))) {
            outputStream.writeObject(new SortParameter(sort));
            // Closing here writes the gzip trailer into the buffer before it is read; without it
            // toByteArray would return an incomplete stream.
            outputStream.close();
            byte[] output = byteOutputStream.toByteArray();
            return Base64.getEncoder().encodeToString(output) + ":" + ds.hexSign(output);
        } catch (Exception e) {
            logger.error(e.getClass().getSimpleName(), e);
        }
        return ":";
    }

    /**
     * Serializable wrapper that carries a Sort inside a token; the 16 SecureRandom bytes make two
     * tokens for the same Sort differ.
     */
    private static class SortParameter implements Serializable {
        final byte[] junk = new byte[16];
        final Sort sortBy;

        SortParameter(Sort sortBy) {
            this.sortBy = sortBy;
            new SecureRandom().nextBytes(junk);
        }
    }


}
