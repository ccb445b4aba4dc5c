package org.op.video.job;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The cut sections of a job, in export order. */
public class CutSections {
    private final List<CutSection> list = new CopyOnWriteArrayList<>();

    public List<CutSection> getList() {
        return list;
    }

    public CutSection get(int index) {
        return list.get(index);
    }

    public int size() {
        return list.size();
    }

    public void add(CutSection section) {
        list.add(section);
    }

    public void addAll(CutSections sections) {
        list.addAll(sections.list);
    }

    public void remove(CutSection section) {
        list.remove(section);
    }

    public void clear() {
        list.clear();
    }

    public boolean isFrameInActiveCutSection(int frameIndex) {
        for (CutSection cs : list) {
            if (cs.isEnabled() && frameIndex >= cs.getStartFrame() && frameIndex < cs.getEndFrame()) {
                return true;
            }
        }
        return false;
    }

    /** One job per section, in order: a copy of the section's job holding only that section. */
    public List<Job> getCutSectionJobs() {
        List<Job> jobs = new ArrayList<>();
        for (CutSection cs : list) {
            Job j = (Job) cs.getJob().clone();
            j.getCutSections().clear();
            j.getCutSections().add(cs.copy(j));
            j.getOutputSettings().setCutSectionsExportIndividually(false);
            j.getOutputSettings().nameSuffix = "_" + (jobs.size() + 1);
            jobs.add(j);
        }
        return jobs;
    }
}
