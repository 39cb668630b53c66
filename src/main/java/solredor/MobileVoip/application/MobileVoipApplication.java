package solredor.MobileVoip.application;

import shared.MobileVoip.MobileApplication;

/** The manifest's application class. */
public class MobileVoipApplication extends MobileApplication {
}
