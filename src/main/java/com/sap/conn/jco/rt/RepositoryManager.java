package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoRepository;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.util.CounterReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The <code>RepositoryManager</code> holds all repositories which have 
 * been registered or automatically created via destination.
 */
public class RepositoryManager {

	private static HashMap<String, CounterReference<JCoRepository>> repositories =  new HashMap<String, CounterReference<JCoRepository>>(29);

	/**
	 * Retrieves an active repository by system ID or creates one.
	 * <p>
	 * @param destination in order to get the system ID.
	 */
	 static JCoRepository getRepository(InternalDestination destination) throws JCoException {
		String key = destination.getSystemID();
		// The first lookup takes the lock that the writers take; a miss is rechecked under the lock
		// so two threads cannot both create a repository for one system ID.
		CounterReference<JCoRepository> ref;
		synchronized (repositories) {
			ref = repositories.get(key);
		}
		JCoRepository repository = null;
		if (ref == null) {
			synchronized (repositories) { // check again under the lock
				ref = repositories.get(key);
				if (ref == null) {
					Trace.fireTrace(16, "[JCoAPI] Adding a repository for " + key);
					// The first destination for a system ID creates the repository; later ones are
					// only added to it.
					repository = new AbapRepository(key, destination);
					ref = new CounterReference<JCoRepository>(repository);
					repositories.put(key, ref);
				} else {
					repository = ref.get();
					if (repository instanceof AbapRepository) {
						((AbapRepository)repository).addDestination(destination);
					}
				}
			}
		} else {
			repository = ref.get();
			if (repository instanceof AbapRepository) {
				((AbapRepository)repository).addDestination(destination);
			}
		}
		return repository;
	}
	
	static JCoRepository registerRepository(JCoRepository repository) {
		synchronized (repositories) {
			CounterReference<JCoRepository> ref = repositories.get(repository.getName());
			// Names must be unique; a second registration is an internal error rather than a
			// replacement.
			if (ref != null) {
				throw new JCoRuntimeException(108, "JCO_ERROR_INTERNAL", 
					"Repository "+repository.getName()+" already registered");
			}	 
			ref = new CounterReference<JCoRepository>(repository);
			repositories.put(repository.getName(), ref);
			if (Trace.isOn(8)) {
				Trace.fireTrace(8, "[JCoAPI] Registering repository " + repository.getName());
			}
			return ref.get();
		}
	}
	
	static void releaseRepository(RfcDestination destination) {
		if (destination.repository != null) {
			synchronized (repositories) {
				CounterReference<JCoRepository> ref = repositories.get(destination.repository.getName());
				if (ref != null) {
					ref.release();
					if (destination.repository instanceof AbapRepository) {
						((AbapRepository)destination.repository).removeDestination(destination);
					}
				}
				// Cleared even when no entry exists, so a second release for the same destination
				// does nothing.
				destination.repository = null;
			}
		}
	}		
	
	static List<String> getRepositoryIDs() {
		synchronized (repositories) {
			return new ArrayList<String>(repositories.keySet());
		}
	}
	
	static JCoRepository getRepository(String repositoryID) {
		CounterReference<JCoRepository> ref = null; 
		JCoRepository repository = null; 
		synchronized (repositories) {
			ref = repositories.get(repositoryID);
		}
		if (ref != null) {
			// The reference is released right after reading, so this lookup leaves the counter
			// unchanged on balance.
			repository = ref.get();
			ref.release();
		}
		return repository;
	}
}
