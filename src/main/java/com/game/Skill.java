/*
 * Reads 31 skill records from the /skill.bin resource into a per-instance table and returns them
 * by 1-based id. Each field is read in stream order, so the read sequence in loadSkills must match
 * the file layout exactly. loadSkills must run before getSkill.
 */
package com.game;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class Skill {

    String description;
    String descTail;
    String name;
    int hateFactor;
    int woundDamage;
    int animId;
    int screenEffect;
    int sealValue;
    int critRate;
    int id;
    int powerGrowth;
    int mpCost;
    int mpCostPercent;
    int power;
    int effectType;
    int woundTurns;
    int maxLevel;
    int targetMode;
    private Skill[] skills;

    public final void loadSkills() {
        if (this.skills == null) {
            this.skills = new Skill[31];
        }
        final InputStream resourceAsStream = this.getClass().getResourceAsStream("/skill.bin");
        final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
        for (int i = 0; i < this.skills.length; ++i) {
            // The try sits inside the loop, so a failed record is printed and the loop moves on to
            // the next one. The slot already holds a new Skill, so any fields not yet read stay
            // zero or null.
            try {
                (this.skills[i] = new Skill()).id = dataInputStream.readByte();
                this.skills[i].name = dataInputStream.readUTF();
                // Two bytes in each record are read and discarded to keep the stream aligned with
                // the next field.
                dataInputStream.readByte();
                dataInputStream.readByte();
                this.skills[i].targetMode = dataInputStream.readByte();
                this.skills[i].hateFactor = dataInputStream.readInt();
                this.skills[i].effectType = dataInputStream.readByte();
                this.skills[i].power = dataInputStream.readInt();
                this.skills[i].animId = dataInputStream.readByte();
                this.skills[i].description = dataInputStream.readUTF();
                // Byte fields are signed, so a stored value above 127 arrives here as a negative
                // int.
                this.skills[i].critRate = dataInputStream.readByte();
                this.skills[i].sealValue = dataInputStream.readByte();
                this.skills[i].woundDamage = dataInputStream.readInt();
                this.skills[i].woundTurns = dataInputStream.readByte();
                this.skills[i].mpCost = dataInputStream.readByte();
                this.skills[i].mpCostPercent = dataInputStream.readByte();
                this.skills[i].screenEffect = dataInputStream.readByte();
                this.skills[i].descTail = dataInputStream.readUTF();
                this.skills[i].powerGrowth = dataInputStream.readByte();
                this.skills[i].maxLevel = dataInputStream.readByte();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        try {
            dataInputStream.close();
            resourceAsStream.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public final Skill getSkill(final int id) {
        // Id 1 maps to index 0, and ids outside 1 to 31 throw.
        return this.skills[id - 1];
    }
}
