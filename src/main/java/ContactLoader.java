/*
 * Reads the device address book through the PIM API and turns each phone number of each contact
 * into a "name: number" string, keeping the name in labels and the bare number in rawValues at the
 * same index. loadContacts opens one contact list read-only, walks its contacts, skips those
 * without a phone number and takes each name from a chain of fallback fields. It stops once 254
 * entries are stored, and count tells the caller how many leading slots of the returned array hold
 * entries. Failure to open the list, or a PIM or security error while listing it, makes the method
 * return null.
 */
import java.util.Enumeration;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.UnsupportedFieldException;

public final class ContactLoader {
		/**
		 * Number of filled slots, the same index range in labels, rawValues and the array
		 * loadContacts returns.
		 */
		int count;
		/**
		 * Display name per entry; the placeholder fallback keeps every counted slot non-empty.
		 */
		String[] labels;
		/**
		 * Bare phone number per entry, as read from the contact.
		 */
		String[] rawValues;

		/**
		 * The owner argument is not stored.
		 */
		public ContactLoader(ContactOwner game) {
			count = 0;
		}

		public final String[] loadContacts() {
			count = 0;
			ContactList[] contactList = null;
			rawValues = new String[255];
			labels = new String[255];
			String[] entries = new String[255];

			// Cleared only after openPIMList returns; if it throws, the catches leave this true so
			// the cleanup below runs.
			boolean failed = true;

			try {
				try {
					// Open the contact list
					contactList = new ContactList[1];
					
					for (int i = 0; i < contactList.length; i++) {
						contactList[i] = (ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY);
						failed = false;
					}
					
					failed = false;
				} catch (PIMException pimException) {
				} catch (SecurityException securityException) {
				}
			} catch (Exception exception) {
			}

			// After cleanup entries is null and the list slot is still null, so the loop below
			// does nothing and null is returned.
			if (failed) {
				try {
					try {
						if (contactList != null) {
							for (int i = 0; i < contactList.length; i++) {
								if (contactList[i] != null) {
									contactList[i].close();
								}
							}
						}
					} catch (PIMException pimException1) {
					} catch (SecurityException securityException1) {
					}
				} catch (Exception exception1) {
				}
				entries = null;
			}

			for (int listIndex = 0; listIndex < contactList.length; listIndex++) {
				ContactList contacts = contactList[listIndex];
				
				if (contacts != null) {
					try {
						try {
							Enumeration enumeration = contacts.items();
							
							// An empty list is skipped; the finally block still closes it.
							if (!enumeration.hasMoreElements()) {
								continue;
							}
							
							try {
								for (;;) {
									if (count < 255) {
										// The cap is 254, one below the array size, so slot 254 is
										// never written; the same check follows every step that
										// can raise count.
										if (count >= 254) {
											return entries;
										}
										
										Contact currentContact = null;
										
										// Skips contacts without phone numbers. When the
										// enumeration runs out, nextElement throws and the catch
										// ends the search; because currentContact is reset to null
										// above, a later pass finds it null.
										try {
											while (((currentContact = (Contact) enumeration.nextElement())
													.countValues(Contact.TEL)) == 0) {
											}
										} catch (Exception exception3) {
										}

										if (currentContact != null) {
											int phoneCount = currentContact.countValues(Contact.TEL);

											if (count >= 254) {
												return entries;
											}
											
											for (int phoneIndex = 0; phoneIndex < phoneCount; phoneIndex++) {
												if (count >= 255) {
													break;
												}
												
												if (count >= 254) {
													return entries;
												}
												
												try {
													// Each number of a contact gets its own slot; the
													// label stays empty until a name is chosen.
													rawValues[count] = currentContact.getString(Contact.TEL, phoneIndex);
													entries[count] = rawValues[count];
													labels[count] = "";

													String displayName = null;
													
													// Fallbacks run in order, each only while no
													// non-empty name is set, the list supports the field
													// and the contact has a value: formatted name, given
													// plus family name, nickname, the numbered fields,
													// then title. Each step catches its own exception so
													// a failing field passes on to the next.
													try {
														try {
															if (contacts.isSupportedField(Contact.FORMATTED_NAME)) {
																if(currentContact.countValues(Contact.FORMATTED_NAME)!=0)
																	displayName = currentContact.getString(Contact.FORMATTED_NAME, 0);
															}
														} catch (Exception n) {}
														
														try {
															if (displayName == null || displayName.length() <= 0) {
																if (contacts.isSupportedField(Contact.NAME)) {
																	if(currentContact.countValues(Contact.NAME)!=0) {
																		// NAME is a string array: the given and the family name.
																		String[] nameParts = currentContact.getStringArray(Contact.NAME, 0);
																		// Missing parts become empty and trim drops the
																		// joining space, so a given name G with no family
																		// name yields "G".
																		displayName = ((nameParts[Contact.NAME_GIVEN] == null ? "" : nameParts[Contact.NAME_GIVEN]) + " "
																				+ (nameParts[Contact.NAME_FAMILY] == null ? "" : nameParts[Contact.NAME_FAMILY])).trim();
																	}
																}
															}
														} catch (Exception n) {}
														
														try {
															if (displayName == null || displayName.length() <= 0) {
																if (contacts.isSupportedField(Contact.NICKNAME)) {
																	if(currentContact.countValues(Contact.NICKNAME)!=0)
																displayName = currentContact.getString(Contact.NICKNAME, 0);
																}
															}
														} catch (Exception n) {}
														
														try {
															if (displayName == null || displayName.length() <= 0) {
																if (contacts.isSupportedField(0)) {
																	if(currentContact.countValues(0)!=0)
																displayName = currentContact.getString(0, 0);
																}
															}
														} catch (Exception n) {}
														
														try {
															if (displayName == null || displayName.length() <= 0) {
																if (contacts.isSupportedField(1)) {
																	if(currentContact.countValues(1)!=0)
																displayName = currentContact.getString(1, 0);
																}
															}
														} catch (Exception n) {}
														
														try {
															if (displayName == null || displayName.length() <= 0) {
																if (contacts.isSupportedField(2)) {
																	if(currentContact.countValues(2)!=0)
																displayName = currentContact.getString(2, 0);
																}
															}
														} catch (Exception n) {}
														
														try {
															if (displayName == null || displayName.length() <= 0) {
																if (contacts.isSupportedField(2)) {
																	if(currentContact.countValues(2)!=0)
																displayName = currentContact.getString(2, 0);
																}
															}
														} catch (Exception n) {}
														
													} catch (UnsupportedFieldException n) {
													}
													
													try {
														if (displayName == null || displayName.length() <= 0) {
															if (contacts.isSupportedField(Contact.TITLE)) {
																if(currentContact.countValues(Contact.TITLE)!=0)
															displayName = currentContact.getString(Contact.TITLE, 0);
															}
														}
													} catch (Exception n) {}
													
													if (displayName == null || displayName.length() <= 0) {
														displayName = "Anonimus";
													}
													
													if (displayName != null && displayName.length() > 0) {
														labels[count] = displayName;
														// For name N and number 123 the entry becomes "N:
														// 123".
														entries[count] = (new StringBuffer())
																.append(displayName).append(": ")
																.append(entries[count]).toString();
													}
													
													// count advances only here, so a number whose
													// reading threw is not counted and its slot is
													// reused by the next number.
													count++;
													
													if (count >= 254) {
														return entries;
													}
												} catch (Exception exception6) {
												}

												if (count >= 254) {
													return entries;
												}
											}

											// entries has length 255, so this break is
											// reached only at 255; the 254 check returns first.
											if (count >= entries.length) {
												break;
											}

											if (count >= 254) {
												return entries;
											}
										} else {
											if(count>=254){
												return entries;
											}
											
											if (count < 255) {
												entries[count] = "bad_end";
											}
											break;
										}
									} else {
										break;
									}
								}

								if(count>=254){
									return entries;
								}
							} catch (Exception exception5) {
								// Any other error while walking the list discards all results.
								entries = null;
							}
						} catch (PIMException pimException2) {
							entries = null;
						}
					} catch (SecurityException securityException2) {
						entries = null;
					} finally {
						// Runs on every exit from the try, the early returns included, so close is
						// attempted each time.
						try {
							contacts.close();
						} catch (Exception closeException) {
						}
					}

					if(count>=254){
						return entries;
					}
				}
			}

			return entries;
		}
	}
