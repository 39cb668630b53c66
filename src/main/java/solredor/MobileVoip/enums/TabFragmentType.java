package solredor.MobileVoip.enums;

/** The tab a fragment belongs to. */
public enum TabFragmentType {
    /**
     * Same constants in the same order as BodyFragmentType.
     */
    History,
    MobileTopUp
}
