package com.fenvovex.data.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvovex.data.util.HandledException;

import org.junit.jupiter.api.Test;

public class APIClientTest {

	@Test
	void refusesUrlWithoutApiNameAndUnknownMethod() throws Exception {
		APIClient noApiName = new APIClient();
		noApiName.setUrl("http://127.0.0.1:8080/app/api/restxml/");
		HandledException refused = assertThrows(HandledException.class, () -> noApiName.initializeHttpClient("read"));
		assertTrue(refused.getMessage().startsWith("Could not parse API name"), refused.getMessage());

		APIClient unknownMethod = new APIClient();
		unknownMethod.setUrl("http://127.0.0.1:8080/app/api/restxml/Person/");
		refused = assertThrows(HandledException.class, () -> unknownMethod.initializeHttpClient("upsert"));
		assertEquals("Unrecognized method [upsert]", refused.getMessage());
	}
}
