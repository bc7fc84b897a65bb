/*
 * Package-private pair of a concept name and a confidence value, set once in the constructor.
 */
package io.ralvovik.sdk.data.model;

class VisualConcept {

    private String conceptName;

    private Double confidence;

    private final static String CONCEPT_NAME = "concept_name";

    private final static String CONFIDENCE = "confidence";

    VisualConcept(String concept, Double confidence) {
        this.conceptName = concept;
        this.confidence = confidence;
    }

}
