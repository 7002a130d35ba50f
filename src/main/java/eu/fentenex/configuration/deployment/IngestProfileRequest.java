/*
 * Holds an ingest profile request: a name plus a Data block of string lists for suggesters,
 * languages, views and concept schemes. The Data getters never return null, and toString reports
 * the raw fields.
 */
package eu.fentenex.configuration.deployment;

import com.google.common.base.Objects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class IngestProfileRequest {

	private String name;
	private Data data = new Data();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Data getData() {
		return data;
	}

	public void setData(Data data) {
		this.data = data;
	}

	@Override
	public String toString() {
		return Objects.toStringHelper(this)
				.add("name", name)
				.add("data", data)
				.toString();
	}

	public static class Data {
		private List<String> suggesters = new ArrayList<>();
		private List<String> languages = new ArrayList<>();
		private List<String> views = new ArrayList<>();
		private List<String> conceptSchemes = new ArrayList<>();


		/**
		 * A setter may store null, and this getter then returns an immutable empty list, so
		 * callers must not add to the result in that case.
		 */
		public List<String> getSuggesters() {
			return suggesters == null ? Collections.<String> emptyList() : suggesters;
		}

		public void setSuggesters(List<String> suggesters) {
			this.suggesters = suggesters;
		}

		public List<String> getLanguages() {
			return languages == null ? Collections.<String> emptyList() : languages;
		}

		public void setLanguages(List<String> languages) {
			this.languages = languages;
		}

		public List<String> getViews() {
			return views == null ? Collections.<String> emptyList() : views;
		}

		public void setViews(List<String> views) {
			this.views = views;
		}

		public List<String> getConceptSchemes() {
			return conceptSchemes == null ? Collections.<String> emptyList() : conceptSchemes;
		}

		public void setConceptSchemes(List<String> conceptSchemes) {
			this.conceptSchemes = conceptSchemes;
		}

		/**
		 * Shallow: the copy shares the same list instances, so changing a list through either
		 * object shows in both. A null field becomes the shared immutable empty list.
		 */
		public Data copy() {
			Data
					copy = new Data();
			copy.conceptSchemes = getConceptSchemes();
			copy.views = getViews();
			copy.suggesters = getSuggesters();
			copy.languages = getLanguages();
			return copy;
		}

		@Override
		public String toString() {
			return Objects.toStringHelper(this)
					.add("suggesters", suggesters)
					.add("languages", languages)
					.add("views", views)
					.add("conceptSchemes", conceptSchemes)
					.toString();
		}
	}
}
