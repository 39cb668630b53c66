package solredor.MobileVoip.enums;

/** The body a fragment shows inside its tab. */
public enum BodyFragmentType {
    /**
     * Same constants in the same order as TabFragmentType.
     */
    History,
    MobileTopUp
}
